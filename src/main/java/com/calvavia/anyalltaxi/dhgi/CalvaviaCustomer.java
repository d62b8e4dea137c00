/*
 * Holds one process-wide set of customer values (ids, phone number, GCM registration id and a
 * message) behind a single instance created when the class is first initialised. Callers reach it
 * through getInstance(). The setters are synchronized, while the getters read the fields directly.
 */
package com.calvavia.anyalltaxi.dhgi;

public class CalvaviaCustomer {
	private static CalvaviaCustomer instance;
    
    private int id = 0;	
    private int rid = 0;
	private String phoneNumber = "";	
	private String gcmRegistrationId = "";
	private String message = "";
  
    static {        
        try {
            instance = new CalvaviaCustomer();
        } catch (Exception e) {
            // Any construction failure becomes a RuntimeException, which stops the class from
            // initialising.
            throw new RuntimeException("Exception creating CalvaviaCustomer instance.");
        }
    }
  
    private CalvaviaCustomer() {
    }
  
    public static CalvaviaCustomer getInstance() {
		return instance;
    }
	
	public synchronized void setId(int cid) {
		id = cid;
	}
	
	public int getId() {
	    return id;
	}
	
	public synchronized void setRid(int rid) {
		this.rid = rid;
	}
	
	public int getRid() {
	    return rid;
	}
	
	public synchronized void setPhoneNumber(String str) {
		phoneNumber = str;
	}
	
	public String getPhoneNumber() {
	    return phoneNumber;
	}
	
	public synchronized void setGcmRegistrationId(String str) {
		gcmRegistrationId = str;
	}
	
	public String getGcmRegistrationId() {
	    return gcmRegistrationId;
	}    
    
	public synchronized void setMessage(String str) {
		message = str;
	}
	
	public String getMessage() {
	    return message;
	}	
}
