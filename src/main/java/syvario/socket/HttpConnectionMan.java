/*
 * Limits concurrent HttpConnect threads to four. executeHttp queues an ExecuteHttp event on the
 * "Http Request" queue. When that event is dispatched, it obtains an HttpConnect from
 * getHttpConnection, attaches a listener that calls releaseHttpConnection and starts the thread.
 * The connection count and the wait/notify calls share the instance's monitor.
 */
package syvario.socket;

import syvario.beans.CodeElementList;
import syvario.common.Q;

public class HttpConnectionMan {
  
  private int iCurrentConnections;    
  
  private Q qRequests = new Q("Http Request");
  
  
  private static HttpConnectionMan hcm;
  
  private static final int hcMaxConnections = 4;
  
  private HttpConnectionMan() {
    qRequests.start();  
  }
  
  /**
   * Creates the instance on first use, which also starts its queue.
   */
  public static HttpConnectionMan getInstance() {
    if(hcm == null) {      
      return hcm = new HttpConnectionMan();
    }
    return hcm;
  }
  
  private void postRequest(Q.Event e) {
    qRequests.post(e);
  }
  
  
  public void executeHttp(int iAction,CodeElementList celParameters, 
                          HttpConnect.WebServiceListener wsl) {
    ExecuteHttp eh = new ExecuteHttp(iAction,celParameters,wsl);
    postRequest(eh);
  }
  
  public class ExecuteHttp extends Q.Event {
    
    int iAction;
    CodeElementList celParameters;
    HttpConnect.WebServiceListener wsl;
    
    public ExecuteHttp(int iAction,CodeElementList celParameters, 
                          HttpConnect.WebServiceListener wsl) {
      this.iAction = iAction;
      this.celParameters = celParameters;
      this.wsl = wsl;
     
    }
    
    public void dispatch() {      
      HttpConnect hc = getHttpConnection(iAction,celParameters,wsl);
      hc.setReleaseConnectionListener(new ReleaseConnectionListener());        
      hc.start();
      
    }
    
  }
  
  class ReleaseConnectionListener implements HttpConnect.ReleaseConnectionListener {
    
    public void release() {     
      HttpConnectionMan.getInstance().releaseHttpConnection();
    }
  }
  
  /**
   * Blocks on this object's monitor while four connections are active. With four running, a fifth
   * call waits until releaseHttpConnection notifies it, then takes the free slot.
   */
  private synchronized HttpConnect getHttpConnection(int iAction,CodeElementList celParameters, 
                          HttpConnect.WebServiceListener wsl) {
    while(iCurrentConnections >= hcMaxConnections) {
      try {
        long l = System.currentTimeMillis();
        wait();
        l = System.currentTimeMillis() - l;        
        System.out.println("WAITED FOR ************ " + l);
      } catch(InterruptedException ie) {}        
    }
            
    iCurrentConnections++;
    System.out.println("Connection number>>>>>>>>" + iCurrentConnections);
    return new HttpConnect(iAction,celParameters,wsl);
  }
  
  
  /**
   * Frees a slot and wakes one waiting caller of getHttpConnection.
   */
  public synchronized void releaseHttpConnection() {    
    iCurrentConnections--;
    notify();
  }

}
