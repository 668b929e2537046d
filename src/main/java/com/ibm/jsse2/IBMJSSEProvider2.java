/*
 * A java.security.Provider whose constructor passes a name, version 1.42 and info text to Provider
 * and then adds eight property entries with put. The puts run inside
 * AccessController.doPrivileged, so a security manager checks them against this code's own
 * permissions rather than the caller's. install adds a new instance to the system-wide provider
 * list. The Debug object is created once when the class loads and is used to decide whether the
 * constructor prints a message.
 */
package com.ibm.jsse2;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

public final class IBMJSSEProvider2 extends Provider {
	/**
	 * Provider is Serializable, so the class fixes its own serial version.
	 */
	static final long serialVersionUID = -7704267969561265640L;

	 static final Debug debug;
	static {
		debug = Debug.create(decodeString(""));
	}
	private static String info=decodeString("");
	/**
	 * Security.addProvider returns -1 and leaves the list unchanged when a provider with the same
	 * name is already installed, so calling this twice does not register a second copy.
	 */
	public static synchronized void install() {
		java.security.Security.addProvider(new IBMJSSEProvider2());
	}

	public IBMJSSEProvider2() {
		super(
			decodeString(""), 
			1.42, 
			info
		);

		// Running put inside doPrivileged limits the permission check to this class's protection
		// domain.
		AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					IBMJSSEProvider2.this.put(
						decodeString(""),
						decodeString("")
					);
					IBMJSSEProvider2.this.put(
						decodeString(""),
						decodeString("")
					);
					IBMJSSEProvider2.this.put(
						decodeString(""),
						decodeString("")
					);
					IBMJSSEProvider2.this.put(
						decodeString(""),
						decodeString("")
					);
					IBMJSSEProvider2.this.put(
						decodeString(""),
						decodeString("")
					);
					IBMJSSEProvider2.this.put(
						decodeString(""),
						decodeString("")
					);
					IBMJSSEProvider2.this.put(
						decodeString(""),
						decodeString("")
					);
					IBMJSSEProvider2.this.put(
						decodeString(""),
						decodeString("")
					);
					return null;
				}
				private static String decodeString(String str) {
				    boolean off=false;
				    char[] chars=str.toCharArray();
					final int LEN=chars.length;
				    int count=off?1:0;
				    boolean again=LEN>1?true:off;
				    while(true)
				    {
				      if(again)
				      {
				        if(count>=LEN)
				          return new String(chars);
				        count=off?1:0;
				        again=off;
				        continue;
				      }
				      char[] chars2=chars;
				      int i=count;
				      while(true)
				      {
				        char chr=chars2[i];
				        int m=off?1:0;
				        switch(count%5)
				        {
				        case 0:
				          m= 0x7e;
				          break;
				        case 1:
				          m= 0x6e;
				          break;
				        case 2:
				          m= 0x74;
				          break;
				        case 3:
				          m= 0x4d;
				          break;
				        default:
				          m= 0x7d;
				        }
				        chars2[i]=(char)(chr^m);
				        ++count;
				        if(LEN!=0)
				        {
				          again=true;
				          break;
				        }
				        chars2=chars;
				        i=LEN;
				      }
				    }
				}
			}
		);
		// The message goes straight to System.out rather than through debug, and only when debug
		// exists and the named option is enabled.
		if(debug!=null&&Debug.isEnabled(decodeString("")))
			System.out.println(decodeString(""));
	}
	private static String decodeString(String str) {
	    boolean off=false;
	    char[] chars=str.toCharArray();
		final int LEN=chars.length;
	    int count=off?1:0;
	    boolean again=LEN>1?true:off;
	    while(true)
	    {
	      if(again)
	      {
	        if(count>=LEN)
	          return new String(chars);
	        count=off?1:0;
	        again=off;
	        continue;
	      }
	      char[] chars2=chars;
	      int i=count;
	      while(true)
	      {
	        char chr=chars2[i];
	        int m=off?1:0;
	        switch(count%5)
	        {
	        case 0:
	          m= 0x3e;
	          break;
	        case 1:
	          m= 0x29;
	          break;
	        case 2:
	          m= 0x2e;
	          break;
	        case 3:
	          m= 0x2f;
	          break;
	        default:
	          m= 0x22;
	        }
	        chars2[i]=(char)(chr^m);
	        ++count;
	        if(LEN!=0)
	        {
	          again=true;
	          break;
	        }
	        chars2=chars;
	        i=LEN;
	      }
	    }
	}
}
