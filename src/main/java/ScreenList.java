/*
 * Keeps an ordered list of screen handles and names read from an NTerm by walking
 * GetNetWareNextScreen from handle 0 until the walk wraps to the first handle or returns 0. Each
 * reload saves the previous list into the cloned fields, rebuilds the current list and notifies
 * Observers when the two differ. Observers can then compare the lists through getNewHandle,
 * getClosedHandle, isSmaller and getOldNext. A background thread started by the constructors
 * blocks in WaitForScreenOpenCloseEvent for the user id and reloads after each zero result. The
 * list methods are synchronized on the instance, so a reload from that thread never interleaves
 * with a caller's query.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Observable;
import java.util.Vector;

public class ScreenList extends Observable
{
    NTerm nterm;
    int uid;
    /**
     * Current ScreenItem entries in the order the NTerm walk returned them; replaced in place by
     * each reload.
     */
    Vector screenVec;
    int screenIndex;
    
    // snapshot of the list taken before the last reload
    Vector clonedScreenVec;
    int clonedScreenIndex;
    
    int clonedActiveScreenHandle;
    WaitForOpenCloseEvents screenWait;

    public ScreenList()
    {
        nterm = null;
        screenIndex = 0;
        screenVec = new Vector();
        this.reload();

        screenWait = new WaitForOpenCloseEvents();
        screenWait.start();
    }

    public ScreenList(NTerm nt, int userId)
    {
        this.nterm = nt;
        this.uid = userId;
        this.screenIndex = 0;
        screenVec = new Vector();
        // Reload runs before the thread starts so both lists exist before any event-driven reload
        // or query. Because the list starts empty and a reload always adds at least one entry,
        // this first reload always reports a change, though no observer can be registered yet.
        this.reload();

        screenWait = new WaitForOpenCloseEvents();
        screenWait.start();
    }

    //-------------------------------------------------------
    private class ScreenItem
    {
        public ScreenItem()
        {
        }

        public int handle;
        /**
         * Fixed at 48 bytes, so setByteName with a longer array throws
         * ArrayIndexOutOfBoundsException.
         */
        public byte[] byteName = new byte[48];
        public String name;

        public void setByteName(byte[] nm)
        {
            for(int i=0; i<nm.length; i++)
                byteName[i] = nm[i];
        }
    }
    //-------------------------------------------------------

    public synchronized boolean isSmaller()
    {

      // Compares counts only, so one reload that both closes and opens a screen returns false.
      if (clonedScreenVec.size()>screenVec.size())
        return(true);
      else
        return(false);
    }
    
  /**
   * Looks the handle up in the snapshot rather than the current list, so it still works for a
   * handle that has just closed. For a snapshot [5,7,9], handle 7 gives 9, handle 9 wraps to 5,
   * and an unknown handle gives -1.
   */
  public synchronized int getOldNext(int handle)
  {
      ScreenItem si;
      
      int i=0;
      for (i=0; i<clonedScreenVec.size(); i++)
      {
         si  = (ScreenItem) clonedScreenVec.elementAt(i);
         if (si.handle==handle)
         {
           int currentidx = i;
           int nextidx;
           if (clonedScreenVec.size()-1 <= currentidx)
              nextidx = 0;
           else
              nextidx = currentidx + 1;

           ScreenItem nextsi = (ScreenItem) clonedScreenVec.elementAt(nextidx);
           return (nextsi.handle);
         }   
      }
      
      return(-1);
  }
    
  /**
   * Walks snapshot and current list in step and returns the first snapshot handle whose position
   * differs or lies past the current end. For snapshot [5,7,9] and current [5,9], index 1 holds 7
   * against 9, so 7 is returned. It gives -1 when the snapshot is a prefix of the current list.
   */
  public synchronized int getClosedHandle()
  {
      
      ScreenItem clone_si;
      ScreenItem orig_si;
      int i=0;
      for (i=0; i<clonedScreenVec.size(); i++)
      {
         clone_si  = (ScreenItem) clonedScreenVec.elementAt(i);
         
         if (i>=screenVec.size())
         {
            return(clone_si.handle);
         }
         else
         {
            orig_si = (ScreenItem) screenVec.elementAt(i);
            if (clone_si.handle!=orig_si.handle)
               return(clone_si.handle);
         }   
      }
      
      return(-1);
      
    }     

    /**
     * Mirror of getClosedHandle: for snapshot [5,7] and current [5,7,11], index 2 is past the
     * snapshot's end, so 11 is returned.
     */
    public synchronized int getNewHandle()
    {
        ScreenItem orig_si;
        ScreenItem clone_si;
        int i=0;
        for (i=0; i<screenVec.size(); i++)
        {
           orig_si  = (ScreenItem) screenVec.elementAt(i);
           
           if (i>=clonedScreenVec.size())
           {
              return(orig_si.handle);
           }
           else
           {
              clone_si = (ScreenItem) clonedScreenVec.elementAt(i);
              if (orig_si.handle!=clone_si.handle)
                 return(orig_si.handle);
           }   
        }
        
        return(-1);
    }

    public synchronized boolean reload()
    {
      boolean result = false;
      // One buffer is reused for every screen; translateName reads it only up to the first zero
      // byte.
      byte[] screenName = new byte[48];
      int firstScreen;
      ScreenItem si;
      
      // The clone is a shallow Vector copy. Reload then builds new ScreenItem objects, so snapshot
      // entries are not altered afterwards.
      clonedScreenVec = (Vector) this.screenVec.clone();
      clonedScreenIndex = this.screenIndex;

      screenVec.removeAllElements();
      this.screenIndex = 0;
      int handle;
      
      // Handle 0 asks for the first screen. That first entry is added unconditionally, even when
      // the call returns 0.
      handle=firstScreen = nterm.GetNetWareNextScreen(0);
      String name = translateName(nterm.GetNetWareScreenName(handle, screenName, screenName.length), screenName);
      si = new ScreenItem();
      si.name = name;
      si.handle = handle;
      screenVec.addElement(si);
      
      while (true)
      {
          handle = nterm.GetNetWareNextScreen(handle);
          
          if (handle==firstScreen || handle==0)
              break;
          
          name = translateName(nterm.GetNetWareScreenName(handle, screenName, screenName.length), screenName);
          si = new ScreenItem();
          si.name = name;
          si.handle = handle;
          screenVec.addElement(si);
      }
      
      // notify observers when the screen list differs from the snapshot
      if (clonedScreenVec.size()!=screenVec.size())
      {
          this.setChanged();
          this.notifyObservers();
          result = true;
      }
      else
      {
         // With equal sizes, every current entry must match some snapshot entry by both handle and
         // name, in any order. The inner bound uses screenVec's size, which equals the snapshot's
         // in this branch. For [5 "A", 7 "B"] against [5 "A", 7 "C"], entry 7 has no match, so
         // observers are notified and true is returned. A pure reorder is not reported.
         ScreenItem orgsi;
         ScreenItem clonesi;
         boolean found;
         result = false;
         int i=0;
         for (i=0; i<screenVec.size(); i++)
         {
           orgsi  = (ScreenItem) screenVec.elementAt(i);
           found = false;
           
           for (int j=0;j<screenVec.size();j++)
           {
               clonesi = (ScreenItem) clonedScreenVec.elementAt(j);
               
               if ((orgsi.handle==clonesi.handle) && 
                   (orgsi.name.equals(clonesi.name)))
               {
                 found=true;
                 break;
               }   
           }
           
           if (found==false)
           {
              this.setChanged();
              this.notifyObservers();
              result = true;
              break;
           }
         }
      } 

      return (result);
    }


    public synchronized int size()
    {
        return screenVec.size();
    }
    
    public synchronized int getNextScreen(int handle)
    {
        ScreenItem si;
        boolean found = false;

        int i = 0;
        // The break leaves i at the matching index, because the increment is skipped.
        for (i = 0; i < screenVec.size() && !found; i++)
        {
            si = (ScreenItem) screenVec.elementAt(i);
            if (si.handle == handle)
            {
                found = true;
                break;
            }
        }

        if (found)
        {
            int currentidx = i;
            int nextidx;

            // The last index wraps to 0, so in [5,7,9] handle 9 yields 5; an unknown handle yields
            // -1.
            if (screenVec.size() - 1 <= currentidx)
                nextidx = 0;
            else
                nextidx = currentidx + 1;

            ScreenItem nextsi = (ScreenItem) screenVec.elementAt(nextidx);
            return (nextsi.handle);
        }

        return (-1);
    }

    public synchronized int getPrevScreen(int handle)
    {
        ScreenItem si;
        boolean found = false;
        
        int i=0;
        for (i=0; i<this.screenVec.size() && !found; i++)
        {
            si = (ScreenItem) this.screenVec.elementAt(i);
            if (si.handle == handle)
            {
                found    = true;
                break;
            }
        }
        
        if (found)
        {
            int nextIdx;
            
            // The first index wraps to the last, so in [5,7,9] handle 5 yields 9.
            if (i == 0)
            {
                nextIdx = this.screenVec.size() - 1;
            }
            else
            {
                nextIdx = (i - 1);
            }
            
            ScreenItem nextSi = (ScreenItem) this.screenVec.elementAt(nextIdx);
            return (nextSi.handle);
        }
        
        return (-1);
    }

    public synchronized int getScreen(String name)
    {
        // When names repeat, the earliest entry's handle is returned.
        for (int i=0; i<this.screenVec.size(); i++)
        {
            ScreenItem si = (ScreenItem) this.screenVec.elementAt(i);
            if (si.name.equals(name))
            {
                return (si.handle);
            }
        }

        return (-1);
    }

    public synchronized int getScreenIndex(int handle)
    {
        for (int i=0; i<screenVec.size(); i++)
        {
            ScreenItem si = (ScreenItem) this.screenVec.elementAt(i);
            if (si.handle == handle)
            {
                return (i);
            }
        }
        
        return (-1);
    }
    
    public synchronized int getFirstScreen()
    {
        ScreenItem si;
        
        // firstElement throws NoSuchElementException on an empty Vector, but each reload leaves at
        // least one entry.
        si = (ScreenItem) this.screenVec.firstElement();
        return (si.handle);
    }
    
    public synchronized int getLastScreen()
    {
        ScreenItem si;

        si = (ScreenItem) this.screenVec.lastElement();
        return (si.handle);
    }

    public synchronized String getScreenName(int handle)
    {
        for (int i=0; i<this.screenVec.size(); i++)
        {
            ScreenItem si = (ScreenItem) this.screenVec.elementAt(i);
            if (si.handle == handle)
            {
                return (si.name);
            }
        }
        
        return (null);
    }
    
    public void stop()
    {
        // Clears the thread field first and then wakes the blocked wait, so run sees null and
        // leaves its loop.
        screenWait.stop();
    }
    
    private class WaitForOpenCloseEvents implements Runnable
    {
        /**
         * Volatile so that a stop called from another thread is seen by the run loop.
         */
        volatile Thread waitThread = null;
        
        WaitForOpenCloseEvents()
        {
        }
        
        public void stop()
        {
            this.waitThread = null;
            nterm.WakeWaitForScreenOpenCloseEvent(uid);
        }
        
        public void start()
        {
            if (this.waitThread == null)
            {
                this.waitThread = new Thread(this, "Wait_Open/Close");
                this.waitThread.start();
            }
        }
        
        public void run()
        {
            while (this.waitThread != null)
            {
                int result;

                result = nterm.WaitForScreenOpenCloseEvent(uid);
                if (result == 0)
                {
                    // Checked again after the blocking wait returns, so a stop that arrives during
                    // the wait does not trigger one more reload.
                    if (this.waitThread != null)
                    {
                        reload();
                    }
                }
                else
                {
                    try
                    {
                        // A nonzero result sleeps 250 ms before waiting again, which keeps a
                        // failing wait from spinning.
                        Thread.sleep(250);
                    }
                    catch (InterruptedException e)
                    {
                        // ignore
                    }
                }
            }
        }
    }

    public static void main(String[] args)
    {
        new ScreenList();
    }
    
    // decodes the NUL-terminated screen name held in buffer
    private String translateName(String name, byte[] buffer)
    {
        char[] allChars  = new char[buffer.length];
        char[] nameChars = null;
        
        try
        {
            ByteArrayInputStream inStream   = new ByteArrayInputStream(buffer);
            // Uses the platform default charset and a single read. Any chars not filled by that
            // read stay zero, so the scan below stops there.
            InputStreamReader inStreamReader = new InputStreamReader(inStream);
            
            inStreamReader.read(allChars, 0, allChars.length);
            int i;
            // Finds the first NUL char, or the full array length when there is none; the name is
            // the chars before it.
            for (i=0; i < allChars.length && allChars[i] != 0; i++) ;
            nameChars = new char[i];
            System.arraycopy(allChars, 0, nameChars, 0, i);
            inStream.close();
            inStreamReader.close();
        }
        catch (IOException e)
        {
            System.out.println("InputStreamReader Exception"+e);
        }
        
        return new String(nameChars);
    }
}
