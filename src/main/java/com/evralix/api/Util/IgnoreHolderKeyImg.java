/*
 * Calls igonoreHolderKeyImg on the supplied GduCommunication every 500 ms from a background
 * thread, starting at beginRun and ending at stopRun.
 */
package com.evralix.api.Util;

import com.evralix.gdusocket.GduCommunication;

public class IgnoreHolderKeyImg {
  private GduCommunication mGduCommunication;
  public IgnoreHolderKeyImg(GduCommunication gduCommunication){
      mGduCommunication=gduCommunication;
  }
  public void beginRun() {
    // A second beginRun while the thread is still alive does nothing, so each instance runs at
    // most one loop.
    if(thread==null||!thread.isAlive()) {
          running = true;
          thread = new Thread(runIgnoreHolder);
          thread.start();
      }
  }


  public void stopRun() {
    running = false;
    if (thread != null) {
      thread.interrupt();
      thread = null;

    }

}
   private Thread thread;
  private boolean running;
  private Runnable runIgnoreHolder =new Runnable() {
    @Override
    public void run() {
      try{
          while (running) {
              mGduCommunication.igonoreHolderKeyImg();
              Thread.sleep(500);
          }
      }catch (InterruptedException e){
          e.printStackTrace();
      }

    }
  };
}
