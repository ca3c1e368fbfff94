/*
 * Runs a USB POS keyboard as three kinds of logical device, selected by dcalClass: KBD, which
 * reads key events through WindowsAdapter, and LOCK and MSR, which talk to HID devices through
 * HIDUSBUsbDriverAccess. All instances share static state: a ten-slot KBDDevs table, one
 * enabled-count per type, one reader thread per type and the report lengths of the opened HID
 * devices. The first enable() of a type opens the hardware and starts that type's thread, and the
 * disable() that brings the count back to 0 stops it. The threads report disconnects and
 * reconnects to every enabled listener as status updates, and hand input only to listeners of
 * their own type. Calls follow the order construct, claim (not needed for LOCK), enable, disable,
 * release, close.
 */
package com.wn.retail.jpos113.dcal;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;
import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113base.comm.SemClaimer;
import com.wn.retail.jpos113base.kbdclaimer.WindowsAdapter;
import com.wn.retail.jpos113base.usb.HIDUSBUsbDriverAccess;

import jpos.JposConst;
import jpos.JposException;

/**
 * Implements Runnable, but its own run() only prints a debug line; all reading happens in the
 * three inner thread classes.
 */
public class KBDDeviceUSB extends IRetailDevice implements Runnable {

	public static final String SVN_REVISION = "$Revision: 18982 $";
	public static final String SVN_DATE = "$LastChangedDate:: 2014-11-11 15:57:51#$";
	/**
	 * Type codes stored in type. Dispatch in enable(), disable() and the reader threads compares
	 * against these, and the code is also part of the semaphore name.
	 */
	static final int IS_KBD = 1;
	static final int IS_LOCK = 2;
	static final int IS_MSR = 3;
	
	/**
	 * Used only in messages and descriptions. After the constructor it is either "service." plus
	 * the 'uses' value or the key name of the given configuration.
	 */
	private String usesName = "";
	private String cfgtemp = "";
	/**
	 * Configuration that openMode is read from; getOSServiceConfiguration() returns it.
	 */
	private OSServiceConfiguration OSSC = null;
	private boolean ignoreStartSentinalError = false;

	private final WNLogger logger;

	/**
	 * Set only on the instance whose enable() opened the device, and cleared again by the last
	 * disable() of that type.
	 */
	protected HIDUSBUsbDriverAccess hidMSRDev;
	protected HIDUSBUsbDriverAccess hidKEYDev;
	/**
	 * instanceNo, usage, theUsagePage and useWinAPITransparently are passed together to
	 * setDeviceParams() before each HID open.
	 */
	protected int instanceNo;
	protected int usage;
	protected int theUsagePage;
	protected int useWinAPITransparently;	
	
	private static WindowsAdapter sharedKBD=null;
	/**
	 * Bit set built by the first constructor and passed to WindowsAdapter.open() by the first KBD
	 * enable().
	 */
	private static int KBDOpenMode=0;
	/**
	 * Number of constructed instances that are not yet closed; while it is 0, the next constructor
	 * builds a fresh table and re-reads openMode.
	 */
	private static int KBDRef=0;

	/**
	 * Per-type enable counts. Only the step from 0 to 1 opens the device and starts a thread, and
	 * only the step back to 0 stops them.
	 */
	private static int KBDEnabledRef=0;
	private static int MSREnabledRef=0;
	private static int KEYEnabledRef=0;
	/**
	 * Each thread reference is created by enable() and set back to null by the matching last
	 * disable().
	 */
	private static KBDThread kbdThread = null;
	private static KEYThread keyThread = null;
	private static MSRThread msrThread = null;
	
	/**
	 * Ten slots, scanned by claim(), fireSUE() and every reader thread to find the listeners.
	 */
	private static KBDDeviceUSB KBDDevs[]=null;
	private int type=0;

	private DCALEventListener dcalListener=null;
	private SemClaimer theClaimer=null;
	/**
	 * The 300 matches the length passed to every HID read into this buffer. The KBD thread reuses
	 * it for each outgoing event.
	 */
	private byte InputDataBytes[] = new byte[300];
	/**
	 * Receives MSR reads and the reads that drain the device before close, so that the reply
	 * buffer above is not touched.
	 */
	private byte InputDataTemp[] = new byte[300];
	/**
	 * Allocated by enable() in the size of the opened device's output report.
	 */
	private byte OutputDataBytes[] = null;
	private int InputDataLen=0;
	/**
	 * Report length plus one, taken from the most recently opened device of each kind and shared
	 * by all instances.
	 */
	private static int outmaxKey;
	private static int inmaxKey;
	private static int outmaxMSR;
	private static int inmaxMSR;
	
	private boolean isOpened=false;
	private boolean isClaimed=false;
	private boolean isEnabled=false;
	/**
	 * Switches the System.out tracing used throughout the class.
	 */
	private static boolean debug = false;
	private int keylockKeypositionOffset = 1;
	
	private String openName;

	
	static {
		// Boolean.getBoolean is true only when the system property equals "true", ignoring case. A
		// SecurityException leaves debug false.
		try {
			debug=Boolean.getBoolean( "DCAL.debug" );
		} catch( SecurityException e ) {}
	}

	/**
	 * Builds one logical device of type KBD, LOCK or MSR. All instances in the process share the
	 * reader threads and the ten-slot KBDDevs table; each reader thread uses the device handle and
	 * the buffers of the instance that started it. Only the instance created while KBDRef is 0
	 * reads openMode.
	 */
	public KBDDeviceUSB(String dcalClass,OSServiceConfiguration regEntries) throws JposException {

		// The logical name becomes part of the logger name, the semaphore name and the claim name.
		openName = regEntries.getValue("logicalName");

		if( debug ) {
			System.out.println( "#################  KBDDeviceUSB  ###########################" );			
			System.out.println( "KBDDeviceUSB('" + dcalClass + "', " + regEntries + ") called. type: " + type );
		}
		
		// The match below ignores case and surrounding blanks; any other value fails with
		// JPOS_E_NOSERVICE.
		dcalClass = dcalClass.trim();

		if( dcalClass.equalsIgnoreCase("KBD") ) {
			type = IS_KBD;
		} else if( dcalClass.equalsIgnoreCase("LOCK") ) {
			type = IS_LOCK;
		} else if( dcalClass.equalsIgnoreCase("MSR") ) {
			type = IS_MSR;			
		} else {
			throw new JposException(JposConst.JPOS_E_NOSERVICE,
					"config param 'dcalClass'='"+dcalClass+
					"'of KBDDeviceUSB not correct under "+regEntries.getKeyName()+": only "+
					"KBD LOCK MSR"+
					" allowed!");
		}

		
		// For example, logicalName "Kbd1" gives the logger "POSKeyboard.Kbd1.DCAL".
		String loggerName = String.format("POSKeyboard.%s.DCAL", openName);
		logger = WNLibLoggerFactory.getLogger(loggerName);
		
		String key = null;
		String value = null;
		
		key = "keylockKeypositionOffset";
		// Only "0" or "1" is accepted, and the default is 1. The KEY thread adds this value to
		// each decoded keylock position.
		if( (value = regEntries.getValue("keylockKeypositionOffset")) != null ) {				
			if( value.trim().equals("0") ) {
				keylockKeypositionOffset = 0;
			} else if( value.trim().equals("1") ) {
				keylockKeypositionOffset = 1;
			} else {
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid configuration: '"+key+"' = '"+value+"'");
			}
		}
		if( debug ) {
			System.out.println( "keylockKeypositionOffset set to " + keylockKeypositionOffset );
		}



		// From here on, OSSC may point to a different configuration. instanceNo, usage and the
		// sentinel flag are still read from regEntries, while openMode is read from OSSC.
		OSSC = regEntries;

		usesName = regEntries.getValue("uses");

		// A 'uses' value redirects to the entry "service.<uses>"; if that entry cannot be built,
		// construction fails with JPOS_E_NOSERVICE.
		if( usesName != null ) {
			usesName = "service." + usesName;
			try {
				OSSC = new OSServiceConfiguration(usesName);
			} catch (Exception e) {
				throw new JposException(JposConst.JPOS_E_NOSERVICE,
						"configuration entry 'uses' found but reference entry '"+usesName+"'"
						+" does not exist.");
			}
		} else {
			usesName = OSSC.getKeyName();
		}


		// Fixed usage page and flag, used for both the LOCK and the MSR device.
		theUsagePage = 0xFF45;
		useWinAPITransparently = 1; 			
		
	
	cfgtemp = regEntries.getValue("instanceNo");
	// A missing or unparsable value becomes 0. The value -2 serves as the parse-failure marker, so
	// a configured "-2" also ends up as 0.
	if( cfgtemp == null ) {
		if( debug ) {
			System.out.println( "instanceNo not set ; set to 0" );
		}
		instanceNo = 0;
	} else {
		instanceNo = string2Int( cfgtemp, -2 );
		if( instanceNo == -2 ) {
			if( debug ) {
				System.out.println( "illegal instanceNo '"+cfgtemp+"' specified." );
			}
			instanceNo = 0;
		}
	}

	
	// Same rule as instanceNo: a missing value, a bad value or "-2" all give 0.
	cfgtemp = regEntries.getValue("usage");
	if( cfgtemp == null ) {
		if( debug ) {
			System.out.println( "usage not set ; set to 0" );
		}
		usage = 0;
	} else {
		usage = string2Int( cfgtemp, -2 );
		if( usage == -2 ) {
			if( debug ) {
				System.out.println( "illegal usage '"+cfgtemp+"' specified." );
			}
			usage = 0;
		}
	}
	
	
	cfgtemp = regEntries.getValue( "ignoreStartSentinalErrors" );
	// Only the value "true", ignoring case, sets the flag. The MSR thread passes it to the parser.
	if (cfgtemp != null && cfgtemp.equalsIgnoreCase("true")) { 
		ignoreStartSentinalError = true;
	}
	

		try {
			// LOCK instances get no semaphore, so claim() and release() skip the semaphore step
			// for them.
			if( type != IS_LOCK ) {
				// For example, an MSR instance with logical name "X" uses "WNJavaPOS-USBKBD-3X".
				String semName = "WNJavaPOS-USBKBD-"+type+openName;
				if( debug ) {
					System.out.println( "KBDDeviceUSB"+type+".ctor(): instanciation SemClaimer("+semName+")");
				}					
				theClaimer = new SemClaimer( semName );
			}
		} catch( Exception e) {
			throw new JposException( JposConst.JPOS_E_NOSERVICE, 
					"KBDDeviceUSB: cannot create a semClaimer object for configuration "+usesName );
		}

		// Later instances only take the first free slot. When all ten slots are taken, the
		// instance is counted but not stored, so no thread can reach its listener.
		if( KBDRef != 0 ) {
			KBDRef++;
			for( int i=0 ; i<KBDDevs.length; i++ ) {
				if( KBDDevs[i] == null ) {
					KBDDevs[i] = this;
					break;
				}
			}
		} else {

			hidKEYDev = null;
			hidMSRDev = null;	


			// The semaphore is closed before each throw below, because this instance was never
			// entered in the table and close() will not run for it.
			String openModeValue = OSSC.getValue("openMode");

			if( openModeValue == null ) {
				if( theClaimer != null ) theClaimer.close();
				throw new JposException( JposConst.JPOS_E_NOSERVICE, 
						"KBDDevice: openMode entry in configuration "+usesName+" not found." );
			}
			openModeValue = openModeValue.trim();
			String openMode []  = openModeValue.split(",");

			// Only the first comma-separated element is checked against the three allowed words.
			// The flags below are then found anywhere in the whole string.
			if( !openMode[0].trim().equalsIgnoreCase("system") && !openMode[0].trim().equalsIgnoreCase("process") && !openMode[0].trim().equalsIgnoreCase("nokeyboard") ) {
				if( theClaimer != null ) theClaimer.close();
				throw new JposException( JposConst.JPOS_E_NOSERVICE, 
						"KBDDevice: openMode entry in port configuration "+usesName+" is illegal"+
						" ('system','nokeyboard' or 'process' allowed)." );
			}


			openModeValue = openModeValue.toLowerCase();

			// "system" adds no bit, "process" adds 1 and "nokeyboard" adds 2. For example,
			// "process,nokeyboard" gives 3.
			KBDOpenMode = 0;
			if( openModeValue.indexOf("system") >= 0 )
			{
				KBDOpenMode |= 0;
			}
			if( openModeValue.indexOf("process") >= 0 )
			{
				KBDOpenMode |= 1;
			}
			if( openModeValue.indexOf("nokeyboard") >= 0 )
			{
				KBDOpenMode |= 2;
			}

			if( debug ) {
				System.out.println( "KBDDeviceUSB"+type+".KBDRef was 0: initializing new Table KBDDev!" );
			}					
			KBDRef++;
			// Replacing the table here is what makes a later instance find slot 0 taken.
			KBDDevs = new KBDDeviceUSB[10];
			for( int i=0; i<KBDDevs.length;i++) {
				KBDDevs[i] = null;
			}
			KBDDevs[0] = this;				
		}
		isOpened=true;

	}




	public boolean isOpened() {
		return isOpened;
	}

	public void close() throws JposException {

		if( debug ) {
			System.out.println("KBDDeviceUSB"+type+".close() called.");
		}
		// A second close() therefore fails with JPOS_E_CLOSED.
		if( ! isOpened ){
			throw new JposException( JposConst.JPOS_E_CLOSED, 
					"KBDDeviceUSB"+type+": for configuration "+usesName+"is closed." );
		}
		// Disable runs before release so the reader thread is stopped before the claim is given
		// up; errors from both steps are swallowed so that close always finishes.
		if( isEnabled() ){
			try {
				disable();
			} catch(JposException je ) { }
		}
		if( isClaimed() ) {
			try {
				release();
			} catch( JposException je ) { }
		}
		isOpened=false;

		if (theClaimer != null) {
			theClaimer.close();
		}

		
		
		// When the count reaches 0, the next constructor creates a fresh table and re-reads
		// openMode.
		KBDRef--;
		for(int i = 0 ;i < KBDDevs.length; i++) {
			if (KBDDevs[i] == this) {
				KBDDevs[i] = null;
				break;
				}
			if ((type == IS_LOCK) || (type == IS_MSR)){
				hidKEYDev = null;
				hidMSRDev = null;	
			}	
		}		
		
		
	}   
	
	/**
	 * The no-argument form passes 0, which the next method turns into 1.
	 */
	public void claim() throws JposException
	{
		claim(0);
	}
	
	public void claim(int timeout) throws JposException {
		if( debug ) {
			System.out.println( "KBDDeviceUSB"+type+".claim("+timeout+") "+type+" called." );
		}
		if( ! isOpened ){
			throw new JposException( JposConst.JPOS_E_CLOSED, 
					"KBDDeviceUSB: for configuration "+usesName+" is closed." );
		}
		if( debug && isClaimed ) {
			System.out.println( "KBDDeviceUSB"+type+".claim(): already claimed." );
		}
		// Claiming again is a quiet no-op, so the semaphore is never taken twice by one instance.
		if( isClaimed) {
			return;
		}

		String Msg="KBDDeviceUSB: for configuration "+usesName+" is already claimed by another DS.";
		
		// A timeout of 0 is raised to 1 before it reaches the semaphore claimer.
		if( timeout == 0 ) {
			timeout=1;
		}
		int ret=0;
			
		// Without a claimer (LOCK), ret stays 0 and only the table check below decides.
		if (theClaimer != null) {
			String SemClaimerName = "WN-JavaPOS-Keyboard"+openName;

			ret= theClaimer.claim( timeout, SemClaimerName );
			if( debug ) {
				System.out.println( "KBDDeviceUSB"+type+".claim(): calling theClaimer(timeout="+timeout+",name="+SemClaimerName );
			}
		}
		// A negative native result means the semaphore could not be taken within the timeout.
		if (ret < 0) {
			throw new JposException(JposConst.JPOS_E_TIMEOUT, "KBDDeviceUSB: for configuration "+usesName+", "+Msg+", native error="+ret);
		}

		// Every table entry of the same type is checked. The semaphore taken above is given back
		// before failing.
		for( int i=0;i<KBDDevs.length;i++) {
			if( KBDDevs[i] != null ) {
				if( KBDDevs[i].type == type ) {
					if( KBDDevs[i].isClaimed() ) {
						if (theClaimer != null)
							theClaimer.release(); 
						throw new JposException( JposConst.JPOS_E_TIMEOUT, Msg );
					}
				}
			}
		}
		// This instance's own table entry is still unclaimed during the check above, so it never
		// blocks itself.
		isClaimed=true;
	}
	public void release() throws JposException {
		if( debug ) {
			System.out.println( "KBDDeviceUSB"+type+".release()  called." );
		}
		if( ! isOpened ){
			throw new JposException( JposConst.JPOS_E_CLOSED, 
					"KBDDeviceUSB"+type+" is closed." );
		}
		if( ! isClaimed ){
			throw new JposException( JposConst.JPOS_E_ILLEGAL, 
					"KBDDeviceUSB"+type+" was not claimed" );
		}

		// Disabling first makes sure this instance's reader thread count is given back before its
		// claim is.
		if( isEnabled() ) {
			try {
				disable();
			} catch( JposException je ) {
			}
		}

		int ret=0;

		// LOCK instances have no claimer, so ret stays 0 and release always succeeds for them.
		if (theClaimer != null)
			 ret = theClaimer.release();

		if( ret < 0 )
			throw new JposException( JposConst.JPOS_E_ILLEGAL, 
					"KBDDeviceUSB"+type+" was not claimed, native error="+ret );
		isClaimed=false;
	}
	public boolean isClaimed() {
		return isClaimed;
	}
	
	public void enable() throws JposException {
		if( debug ) {
			System.out.println( "KBDDeviceUSB"+type+".enable()  called." );
		}

		if( ! isOpened ){
			throw new JposException( JposConst.JPOS_E_CLOSED, 
					"KBDDevice: for configuration "+usesName+"is closed." );
		}
		// LOCK instances may be enabled without a claim; the other types need one.
		if( !isClaimed && (type != IS_LOCK) ) {
			throw new JposException( JposConst.JPOS_E_CLAIMED, 
					"KBDDeviceUSB: for configuration "+usesName+"is not claimed." );
		}


		// A second enable() of the same instance returns before any count changes, so each count
		// holds at most one per enabled instance.
		if( isEnabled ) {
			return;
		}
		
		if (type == IS_KBD)
		{
			if( debug ) {
				System.out.println( "---> KBD enable" );
			}
			// The shared open and thread start happen only while the count is 0. Later enables of
			// the same type only count.
			if( KBDEnabledRef==0 ) {		
				// If the open fails, no thread starts and KBDEnabledRef stays 0.
				boolean ret=WindowsAdapter.open(KBDOpenMode);
				if( !ret ){
					throw new JposException( JposConst.JPOS_E_FAILURE, 
							"KBDDeviceUSB[sharedKBD]: for configuration "+ usesName+" cannot access" );
				}
				kbdThread = new KBDThread();
				kbdThread.start();
				if( debug ) {
					System.out.println( "---> KBD THREAD STARTET" );
				}
			}
			KBDEnabledRef++;
		}

		if (type == IS_LOCK)
		{   
			int rvalue=0;
			int i=0;
						
			if( KEYEnabledRef==0 ) {
				if( debug ) {
					System.out.println( "---> LOCK enable" );
				}
								
				// A new access object is created on each first enable. Its parameters must be set
				// before open().
				hidKEYDev = new HIDUSBUsbDriverAccess();
				if( debug ) {
					System.out.println( "KEYDeviceUSB instanceNo is "+instanceNo+" usage: 0x"+Integer.toHexString( usage ) );				
				}
				hidKEYDev.setDeviceParams(instanceNo, usage, theUsagePage, useWinAPITransparently);
				
				rvalue=hidKEYDev.open();
		        if( debug ) {
					System.out.println( "enable(): hidDev.open() returned " + rvalue);
				}

		        if( rvalue < 0  ) {
		        	throw new JposException( JposConst.JPOS_E_FAILURE, 
						"KBDDeviceUSB[hidKEYDev]: for configuration "+ usesName+" cannot access" );
		        }
		        
		        // For example, an input report length of 8 gives inmaxKey 9. The KEY thread walks
		        // its replies in steps of this size.
		        inmaxKey = hidKEYDev.getInputLength()+1;
		        outmaxKey = hidKEYDev.getOutputLength()+1;
		        
		        if (debug) {
					
					System.out.println( "KEYDeviceUSB inputLength is " + inmaxKey);
					System.out.println( "KEYDeviceUSB outputLength is " + outmaxKey);

					String s = hidKEYDev.getVendorProductId();
					System.out.println( "KEYDeviceUSB vendor is " + s);
					
					s = hidKEYDev.getManufacturerName();					
					System.out.println( "KEYDeviceUSB getManufacturerName is " + s);
				}

		    	// The frame fills the first six bytes of this instance's OutputDataBytes and the
		    	// rest stays zero.
		    	OutputDataBytes = new byte[outmaxKey];
		    	for(i = 0; i < OutputDataBytes.length; i++){
		    		OutputDataBytes[i] = 0x00; 
	    		}
		    	
		    	i = 0;
		    	OutputDataBytes[i++]=0x02;
		    	OutputDataBytes[i++]=0x11;
		    	OutputDataBytes[i++]=0x00;
		    	OutputDataBytes[i++]=0x01;
		    	OutputDataBytes[i++]=0x00;
		    	OutputDataBytes[i]  =0x00;
		    	
		    	// Sends outmaxKey bytes and waits up to 2000 ms. A negative result means the
		    	// device rejected or missed the frame.
		    	rvalue = hidKEYDev.write(OutputDataBytes, outmaxKey, 2000);
				if( debug ) {
					System.out.println( "KEYDeviceUSB value device enable is " + rvalue);
				}

		    	if( rvalue < 0 ) {  
			        throw new JposException( JposConst.JPOS_E_FAILURE,"KEYDeviceUSB[hidKEYDev]: for enable "+ usesName+" send enable failed");
		    	}

		    	// Reads up to 300 bytes, the size of InputDataBytes, into this instance's buffer.
		    	rvalue = hidKEYDev.read(InputDataBytes ,300,2000);
		    	
		    	if( rvalue < 0 ) {  
			        throw new JposException( JposConst.JPOS_E_FAILURE,"KEYDeviceUSB[hidKEYDev]: for enable "+ usesName+" received enable failed");
		    	}

		    	// i is still 5 from the frame above, so this tests the reply bytes at indices 7, 8
		    	// and 9, and any nonzero byte fails.
		    	if((InputDataBytes[i+2] != 0) || (InputDataBytes[i+3] != 0)|| (InputDataBytes[i+4] != 0 )) {
			        if( debug ) {
						System.out.println( "KBDDeviceUSB: Incorrect USB Keyboard status");
					}
			        throw new JposException( JposConst.JPOS_E_FAILURE,"KEYDeviceUSB[hidKEYDev]: for enable "+ usesName+" Incorrect USB Keyboard status");
		    	}
		    	
		    	i = 0;
		    	OutputDataBytes[i++]=0x02;
		    	OutputDataBytes[i++]=0x13;
		    	OutputDataBytes[i++]=0x00;
		    	OutputDataBytes[i++]=0x00;
		    	OutputDataBytes[i++]=0x00;
		    	OutputDataBytes[i]  =0x00;
		    	
		    	// The reply to this second frame is not read here; the KEY thread's first read
		    	// receives it.
		    	rvalue = hidKEYDev.write(OutputDataBytes, outmaxKey, 2000);

		    	if( rvalue < 0 ) {  
			        throw new JposException( JposConst.JPOS_E_FAILURE,"KEYDeviceUSB[hidKEYDev]: for read Lock "+ usesName+" send read key failed");
		    	}
				
				// The thread starts and the count rises only after every step succeeded, so after
				// a failure KEYEnabledRef stays 0 and the next enable() starts over.
				keyThread = new KEYThread();
				keyThread.start();
			}
			// Later LOCK enables only count; they reuse the device and thread opened by the first
			// one.
			KEYEnabledRef++;
		}
		
		if (type == IS_MSR)
		{   
			int rvalue=0;
			int i=0;
						
			if( MSREnabledRef==0 ) {
				if( debug ) {
					System.out.println( "---> LOCK MSR enable" );
				}
				// Same sequence as LOCK: set parameters, open, take the report lengths, send a
				// frame, then check the reply.
				hidMSRDev = new HIDUSBUsbDriverAccess();
				if( debug ) {
					System.out.println( "MSRDeviceUSB instanceNo is "+instanceNo+" usage: 0x"+Integer.toHexString( usage ) );				
				}
				hidMSRDev.setDeviceParams(instanceNo, usage, theUsagePage, useWinAPITransparently);
				
				rvalue=hidMSRDev.open();
		        if( debug ) {
					System.out.println( "enable(): hidDev.open() returned " + rvalue);
				}
	        	if( rvalue < 0 ){
		        	throw new JposException( JposConst.JPOS_E_FAILURE, 
						"KBDDeviceUSB[hidMSRDev]: for configuration "+ usesName+" cannot access" );
	        	}

		        inmaxMSR = hidMSRDev.getInputLength()+1;
		        outmaxMSR = hidMSRDev.getOutputLength()+1;
		        
		        if (debug) {
					System.out.println( "MSRDeviceUSB inputLength is " + inmaxMSR);
					System.out.println( "MSRDeviceUSB outputLength is " + outmaxMSR);

					String s = hidMSRDev.getVendorProductId();
					System.out.println( "MSRDeviceUSB vendor is " + s);
					
					s = hidMSRDev.getManufacturerName();					
					System.out.println( "MSRDeviceUSB getManufacturerName is " + s);
				}

		    	// Same layout as the lock path, in the MSR size.
		    	OutputDataBytes = new byte[outmaxMSR];
		    	for(i = 0; i < OutputDataBytes.length; i++){
		    		OutputDataBytes[i] = 0x00;
	    		}
		    	
		    	i = 0;
		    	OutputDataBytes[i++]=0x01;
		    	OutputDataBytes[i++]=0x11;
		    	OutputDataBytes[i++]=0x00;
		    	OutputDataBytes[i++]=0x0f;
		    	OutputDataBytes[i++]=0x00;
		    	OutputDataBytes[i]  =0x00;
		    	
		    	rvalue = hidMSRDev.write(OutputDataBytes, outmaxMSR, 2000);
				if( debug ) {
					System.out.println( "MSRDeviceUSB value device enable is " + rvalue);
				}

		    	if( rvalue < 0 ) {  
			        throw new JposException( JposConst.JPOS_E_FAILURE,"MSRDeviceUSB[hidMSRDev]: for enable "+ usesName+" send enable failed");
		    	}

		    	// As in the LOCK path, i is 5 here, so the check below reads reply indices 7 to 9.
		    	rvalue = hidMSRDev.read(InputDataBytes ,300,2000);
		    	
		    	if( rvalue < 0 ) {  
			        throw new JposException( JposConst.JPOS_E_FAILURE,"MSRDeviceUSB[hidMSRDev]: for enable "+ usesName+" received enable failed");
		    	}

		    	if((InputDataBytes[i+2] != 0) || (InputDataBytes[i+3] != 0)|| (InputDataBytes[i+4] != 0 )) {
			        if( debug ) {
						System.out.println( "KBDDeviceUSB: Incorrect USB Keyboard status");
					}
			        throw new JposException( JposConst.JPOS_E_FAILURE,"MSRDeviceUSB[hidMSRDev]: for enable "+ usesName+" Incorrect USB Keyboard status");
		    	}
		    	
				// Unlike LOCK, MSR sends only one frame before its thread starts.
				msrThread = new MSRThread();
				msrThread.start();
				if( debug ) {
					System.out.println( "---> MSR THREAD STARTET" );
				}
			}
			// The count rises only after every step above succeeded, so a failed first enable
			// leaves MSREnabledRef at 0.
			MSREnabledRef++;
		}
		isEnabled=true;
		if( debug ) {
			System.out.println( "KBDDeviceUSB device: "+type+".enable() returns." );
		}
	}

	public void disable() throws JposException {
		int rvalue=0;
		int i=0;
		// Returning quietly when not enabled lets close() and release() call this method without
		// checking first.
		if( !isEnabled ) {
			return;
		}

		if (type == IS_KBD)
		{
			// Setting the flag before closing the adapter means that, when the pending read
			// returns, the thread leaves its loop instead of dispatching.
			if( --KBDEnabledRef==0 ) {					
				kbdThread.finKBDAsyncThread=true;
				WindowsAdapter.close();
				if( debug ) {
					System.out.println( "KBDDeviceUSB"+type+".finish Thread close device" );
				}
		        try {
		        	// join() waits for the thread to leave run(), so the next enable() cannot
		        	// overlap with a thread that is still running.
		        	kbdThread.join();
		        } catch (InterruptedException ie) {
		        	Thread.currentThread().interrupt();
		        }
				kbdThread=null;
			}
		}

		if (type == IS_LOCK )
		{
			// Only the disable that brings the count to 0 stops the thread; earlier ones only
			// lower the count.
			if( --KEYEnabledRef==0 ) {					
				// The last disable may come from an instance that did not open the device, so it
				// takes the device that the thread reads.
				hidKEYDev = keyThread.hidKEYDev;
				keyThread.finKEYAsyncThread = true;
				if( debug ) {
					System.out.println( "KEYDeviceUSB disable device" );
				}
				// While the thread reports the device offline, it has already closed the device,
				// so no disable frame is sent.
				if( !keyThread.isOfflineKey)
				{
					// The frame is written from index 0 of a new OutputDataBytes, since i is still 0.
					outmaxKey = hidKEYDev.getOutputLength()+1;
					OutputDataBytes = new byte[outmaxKey];
					OutputDataBytes[i++]=0x02;
			    	OutputDataBytes[i++]=0x12;
			    	OutputDataBytes[i++]=0x00;
			    	OutputDataBytes[i++]=0x00;
			    	OutputDataBytes[i++]=0x02;
			    	OutputDataBytes[i]  =0x00;
			    	
			    	rvalue = hidKEYDev.write(OutputDataBytes, outmaxKey, 2000);
			    	if( rvalue < 0 ) {  
				        throw new JposException( JposConst.JPOS_E_FAILURE,"KBDDeviceUSB[hidKEYDev]: for enable "+ usesName+" send disable failed");
			    	}
				}			
		        try {
		        	keyThread.join();
		        } catch (InterruptedException ie) {
		        	Thread.currentThread().interrupt();
		        }
		        
		        // After the thread has ended, up to ten reads of 200 ms each discard whatever the
		        // device still sends, and exceptions are ignored; the loop stops at the first read
		        // that returns 0 or less.
		        try{
					rvalue = 1;
					int cnt=0;
			        while(rvalue > 0 && cnt<10){
			        	rvalue = hidKEYDev.read(InputDataTemp,200); 
			            cnt++;			            				
			        }
				}catch(Exception e) {}	
		        
				// The device is closed only if it is still open, since the thread may have closed
				// it after a disconnect.
				if( hidKEYDev.isOpened() )
		        {
		        	hidKEYDev.close();	
		        }	        
				keyThread=null;	        
				hidKEYDev = null;	        
		        if( debug ) {
					System.out.println( "KBDDeviceUSB"+type+".closed");	        
		        }		
			}
		}
		
		if (type == IS_MSR )
		{
			// Same shutdown order as LOCK: set the flag, send the disable frame unless offline,
			// join the thread, drain the device, then close it.
			if( --MSREnabledRef==0 ) {					
				msrThread.finMSRAsyncThread = true;
				if( !msrThread.isOfflineMSR)
				{
					// The frame is written over this instance's existing OutputDataBytes, starting
					// at index 0, since i is still 0.
					outmaxMSR = hidMSRDev.getOutputLength()+1;
					OutputDataBytes[i++]=0x01;
			    	OutputDataBytes[i++]=0x12;
			    	OutputDataBytes[i++]=0x00;
			    	OutputDataBytes[i++]=0x00;
			    	OutputDataBytes[i++]=0x01;
			    	OutputDataBytes[i]  =0x00;
			    	
			    	rvalue = hidMSRDev.write(OutputDataBytes, outmaxMSR, 2000);
			    	if( rvalue < 0 ) {  
				        throw new JposException( JposConst.JPOS_E_FAILURE,"KBDDeviceUSB[hidMSRDev]: for enable "+ usesName+" send disable failed");
			    	}
				}			
		        try {
		        	msrThread.join();
		        } catch (InterruptedException ie) {
		        	Thread.currentThread().interrupt();
		        }
		        
		        try{
					rvalue = 1;
					int cnt=0;
			        while(rvalue > 0 && cnt<10){
			        	rvalue = hidMSRDev.read(InputDataTemp,200); 
			            cnt++;			            				
			        }
				}catch(Exception e) {}	
     
		        if( hidMSRDev.isOpened() )
		        {
		        	hidMSRDev.close();	
		        }	        
		        msrThread=null;	        
		        hidMSRDev = null;	        
		        if( debug ) {
					System.out.println( "KBDDeviceUSB"+type+".closed");	        
		        }		
			}
		}
		// Cleared for every instance, including those whose disable only lowered the count.
		isEnabled=false;
		if( debug ) {
			System.out.println( "KBDDeviceUSB device " + type + ".disable()  Thread=null." );
		}
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void addEventListener(DCALEventListener l) throws JposException {
		// Each instance holds one listener; a second add fails until removeEventListener runs.
		if( dcalListener != null ) {
			throw new JposException( JposConst.JPOS_E_NOSERVICE,
					"KBDDeviceUSB"+type+": listener already installed." );
		}
		dcalListener = l;
	}
	/**
	 * The argument is not compared; whatever listener is installed is removed.
	 */
	public void removeEventListener(DCALEventListener l) {
		dcalListener = null;
	}

	/**
	 * Only resets InputDataLen; this class buffers nothing else.
	 */
	public void flush(int timeout) throws JposException {
		if( ! isOpened ) {
			throw new JposException( JposConst.JPOS_E_CLOSED,
					"KBDDeviceUSB: for configuration "+usesName+"is closed." );
		}
		InputDataLen=0;
	}

	/**
	 * Index 0 gives the full description and index 1 the short one; any other index gives an empty
	 * string.
	 */
	public String getDescription(int idx) {
		if( idx==0 ) {
			return "entry '" + usesName+"', "+" port system-keyboard";
		} else if( idx==1 ) {
			return "system-keyboard";
		}
		return "";
	}

	public OSServiceConfiguration getOSServiceConfiguration(){
		return OSSC;
		
	}
	
        public boolean write(byte[] data, int offset, int bytes, int timeout) throws JposException
        {
		// offset and bytes are passed straight to the adapter, and timeout is not used. A negative
		// result becomes JPOS_E_ILLEGAL; anything else returns true.
		int ret = WindowsAdapter.write(data, offset, bytes);
		if( ret<0 ) {
		throw new JposException( JposConst.JPOS_E_ILLEGAL,
			"KBDDeviceUSB: write() called for configuration "+ usesName+" failed." );
		}
		return true;
	}

	
	
        /**
         * Input arrives only through listeners, so a direct read always fails.
         */
        public int read(byte[] buffer, int offset, int maxBytes, int timeout) throws JposException
        {
		throw new JposException( JposConst.JPOS_E_ILLEGAL,
			"KBDDeviceUSB: read() called for configuration "+ usesName+" not allowed" );
	}

	
	public int writeRead(byte[] data, int dataOffset, int bytes, byte[] buffer, int bufferOffset, int maxBytes, int timeout) throws JposException
	{
		// Only a single command byte at offset 0, with the reply at buffer offset 0, is accepted.
		// maxBytes and timeout are not used.
		if( (dataOffset != 0) || (bytes != 1) || (bufferOffset != 0)) {
			throw new JposException( JposConst.JPOS_E_ILLEGAL,
			"KBDDeviceUSB: writeRead() called for configuration "+ usesName+" not allowed ");
		}

		// Returns the adapter's result unchanged.
		return( WindowsAdapter.control(data[0], buffer));
	}

	/**
	 * Only a lowercase "0x" prefix selects hexadecimal. For example, "0x1A" gives 26 and "12"
	 * gives 12, while "0X1A" or "abc" fail to parse and return defaultValue.
	 */
	private static int string2Int(String s, int defaultValue)  {
		int val=defaultValue;
		if( s==null) return val;
		try {
			if( s.startsWith("0x") ) {
				val=Integer.parseInt(s.substring(2),16);
			} else {
				val=Integer.parseInt(s,10);
			}
		} catch( NumberFormatException e ) {
		}
		return val;
	}

	
	private static final int CTRL_LEFT = 17;
	
	private static final int KEYLOCK_CODE = 75;
    /**
     * Flag bits tested in the raw event word by TheHook.
     */
    private static final int KF_TRANSITION = 0x00000800;
    private static final int KF_PREVIOUS = 0x00000400;
	  /**
	   * States of TheHook. They are compared with HookState, which advances by one state per
	   * event.
	   */
	  private static final int EXP_CTRL_DOWN=0;
	  private static final int EXP_CTRL_UP1=1;
	  private static final int EXP_CTRL_UP2=2;
	  private static final int EXP_IND_DOWN=3;
	  private static final int EXP_IND_UP=4;
	  private static final int EXP_LOCK_DOWN=5;
	  private static final int EXP_LOCK_UP=6;
	private static final int EXP_CR_UP=14;
	/**
	 * Static, so the hook state is shared by all instances and kept across disable and enable
	 * cycles; KBDThread resets only IsKBInput.
	 */
	static int HookState=0;
	static int iTrackNo=0;
	static int digits=0;
	static int chksum=0;
	static int lrchi=0;
	static int lrc=0;
	static int iTrackData=0;
	static boolean ShiftState=false;
	/**
	 * Number of events in foundKBData that the KBD thread must send next; 0 means the hook is
	 * holding back or swallowing the current event.
	 */
	private static int IsKBInput=0;
	private static int [] foundKBData= new int [5];
	private static boolean IsLOCKInput=false;
	/**
	 * Holds the last decoded keylock position, kept between reads.
	 */
	private static int foundLOCKData=0;
	
 

	/**
	 * Prints only in debug mode; callers also test debug before calling.
	 */
	private void OPOS_TTRACE(String s)
    {
		if( debug ) {
			System.out.println(s);
        }
    }

     
	// State machine that holds back a CTRL/CTRL/CTRL prefix sequence; other keys are passed on via foundKBData/IsKBInput
	private void TheHook(int data)  {
		// The key code is taken from bits 16 to 24. For example, 0x00110000 gives vCode 0x11,
		// which is 17, equal to CTRL_LEFT.
		int vCode=((data>>16)&0x01ff);
		switch(HookState){
		    case EXP_CTRL_DOWN:
		    	if( debug ) {
		    		OPOS_TTRACE( "SystemHook EXP_CTRL_DOWN" );
		    	}
				// A CTRL_LEFT with none of the bits 0x0e00 set is stored but not released. Any
				// other key passes straight through as a single event.
				if( vCode== CTRL_LEFT && (data&0x0e00)==0  ){
				    HookState=EXP_CTRL_UP1;
		   			foundKBData[0]=data;
					break;
				}
				foundKBData[0]=data;
				IsKBInput=1;  
			   	break;
		    case EXP_CTRL_UP1:
		    	if( debug ) {
		    		OPOS_TTRACE( "SystemHook EXP_CTRL_UP1" );
		    	}
		    	// The second event must be CTRL_LEFT with both KF_TRANSITION and KF_PREVIOUS set.
		    	// Otherwise the held event and this one are released together as two events.
		    	if( vCode == CTRL_LEFT && (data&KF_TRANSITION)!=0 && (data&KF_PREVIOUS)!=0 ){
			    	HookState=EXP_CTRL_UP2;
		    		foundKBData[1]=data;
					break;
		    	}
		    	HookState=EXP_CTRL_DOWN;
		    	foundKBData[1]=data;
				IsKBInput=2;
			   	break;
		    case EXP_CTRL_UP2:
		    	if( debug ) {
		    		OPOS_TTRACE( "SystemHook EXP_CTRL_UP2" );
		    	}
				// The third event must be CTRL_LEFT with KF_TRANSITION set and KF_PREVIOUS clear.
				// On a match, IsKBInput is not set, so all three held events are dropped.
				if( vCode == CTRL_LEFT && (data&KF_TRANSITION)!=0 && (data&KF_PREVIOUS)==0 ) {
			    	HookState=EXP_IND_DOWN;
		    		foundKBData[2]=data;
			    	break;
		    	}
				HookState=EXP_CTRL_DOWN;
		    	foundKBData[2]=data;
				IsKBInput=3;
		    	break;
		    case EXP_IND_DOWN:
		    	if( debug ) {
		    		OPOS_TTRACE( "SystemHook EXP_IND_DOWN" ); 
		    	}
		    	// Clearing bit 0x20 lets both 75 and 107 match KEYLOCK_CODE. A non-matching event
		    	// returns to the start state and is not forwarded.
		    	vCode&=~0x0020;
		    	if( vCode == KEYLOCK_CODE){
		    		HookState=EXP_IND_UP;
		    	} 
				else HookState=EXP_CTRL_DOWN;
		    break;
		    case EXP_IND_UP:
		    	if( debug ) {
					OPOS_TTRACE( "SystemHook EXP_IND_UP" ); 
				}
		    	// In this state, a non-matching event keeps the state and is also not forwarded.
		    	vCode&=~0x0020;
		    	if( vCode == KEYLOCK_CODE){
		    		HookState=EXP_LOCK_DOWN;
		    	} 
		    break;
		    case EXP_LOCK_DOWN:
		    	if( debug ) {
		    		OPOS_TTRACE( "SystemHook EXP_LOCK_DOWN" ); 
		    	}
		    	// LOCK_DOWN and LOCK_UP each swallow one event, after which the hook starts over.
		    	HookState=EXP_LOCK_UP;
		    break;
		    case EXP_LOCK_UP:
		    	if( debug ) {
		    		OPOS_TTRACE( "SystemHook EXP_LOCK_UP, vCode=" + vCode );
		    	}
		    	HookState=EXP_CTRL_DOWN;
				break;
		    case EXP_CR_UP:
		    	HookState=EXP_CTRL_DOWN;
		    	break;
		    default:
		    	break;
      	}
	}
		
		/**
		 * Notifies every enabled instance that has a listener, whatever its type, so a disconnect
		 * seen by one thread reaches the listeners of all three types.
		 */
		private void fireSUE(int status){
			if( debug ) {
				System.out.println("@@@@@@@@@@----fireSUE() status: " + status);				
			}
			for( int i=0; i<KBDDevs.length;i++) {
				if( KBDDevs[i] != null )
					if( KBDDevs[i].dcalListener != null )
						if( KBDDevs[i].isEnabled() )
							KBDDevs[i].dcalListener.statusUpdateOccurred( status );
			}
		}
		
		
		/**
		 * Reader thread for the shared keyboard; only enable() creates it, and only while
		 * KBDEnabledRef is 0. Calls to isEnabled() inside this and the MSR thread check the
		 * KBDDeviceUSB instance that started the thread.
		 */
		private final class KBDThread extends Thread {
			/**
			 * Volatile so that the flag set by disable() on the caller's thread is seen by this
			 * loop.
			 */
			private volatile boolean finKBDAsyncThread=false;

			public void run() {
				int i=0;
				int rvalue = 0;
				boolean isOffline = false;
				// Start each run with no pending events, even if a previous run stopped in the
				// middle of a sequence.
				IsKBInput = 0;
				
				while( !finKBDAsyncThread ){
					if( debug ) {
						System.out.println("---------> READ KBD from TA85USB <---------" );
					}
					// Reconnect polling happens only while the starting instance is enabled.
					// Otherwise the loop falls through to the normal read below.
					if(isOffline) {
						if( debug ) {
							System.out.println("KEYDeviceUSB in offline state" );
						}
						if( isEnabled() ) {
							// rvalue still -10 means the keyboard is still missing, so it waits
							// 200 ms and polls again.
							if(rvalue == -10) {
								if( debug ) {
									System.out.println("---->run() KBDThread allways disconnected");
								}
								
								try{
									 Thread.sleep(200);
								} catch (InterruptedException ie) {				
								 Thread.currentThread().interrupt();
								 }
								// Polls the keyboard: a result other than -10 means it is back.
								rvalue = WindowsAdapter.read();
								continue;
							}
							if( debug ) {
								System.out.println("---->run() KBDThread is connected");
							}
							// Reached once a poll returns something other than -10. A positive
							// poll result stays in rvalue and is handled below.
							fireSUE(JposConst.JPOS_SUE_POWER_ONLINE);
							
							isOffline = false;
						}
					}
					
					// -10 marks a disconnect. Any other non-positive result is treated as no data
					// and retried after 1 second. A key that the poll above returned is handled
					// before reading on.
					if( rvalue <= 0 ) {
						rvalue = WindowsAdapter.read();
					}
					// The flag is checked after each read, so a read that returns after disable()
					// is not dispatched.
					if( finKBDAsyncThread ){ 
						break;
					}
					if(rvalue <= 0){
						if(rvalue == -10){
							if( debug ) {
								System.out.println("---------> KBD we have a disconnect rvalue: " + rvalue );
							}
							fireSUE(JposConst.JPOS_SUE_POWER_OFF_OFFLINE);
							
							isOffline = true;
							continue;
						}

						try{
							 Thread.sleep(1000);
						} catch (InterruptedException ie) {				
						 Thread.currentThread().interrupt();
						 }
						continue;
					}
					if( debug ) {
						// In debug mode, bits 16 to 23 are printed as a character when they are in
						// the range 32 to 127.
						int ascii = rvalue >> 16 &0x00ff;
						System.out.println(  "KBDDeviceUSB.run():read returns: 0x" + Integer.toHexString( rvalue ) +
								(  ( ascii >= 32 && ascii <= 127)
										?
												" '"+((char)ascii)+"'"
												:
													"" )
						);
					}
					
					TheHook(rvalue);
					
					if( debug ) {
						System.out.println( "KBDDeviceUSB.TheHook " + rvalue );
					}
						
					// Each event is sent as its own four-byte message, most significant byte
					// first; for example, 0x00110000 becomes 00 11 00 00. The same InputDataBytes
					// array is passed every time and is overwritten by the next event.
					if(IsKBInput > 0){
						for ( i=0 ; i < IsKBInput; i++ ){
							InputDataLen=0;
							InputDataBytes[InputDataLen++]=(byte)((foundKBData[i]>>24)&0xff);
							InputDataBytes[InputDataLen++]=(byte)((foundKBData[i]>>16)&0xff);
							InputDataBytes[InputDataLen++]=(byte)((foundKBData[i]>>8)&0xff);
							InputDataBytes[InputDataLen++]=(byte)(foundKBData[i] &0xff);
							if( debug ) {
								System.out.println( "KBDDeviceUSB.run():KB-Data read:0x" + Integer.toHexString( foundKBData[i] ));
							}
							// Only enabled KBD instances with a listener receive key events.
							for(int j=0; j< KBDDevs.length; j++) {
								if( KBDDevs[j] != null )
									if( KBDDevs[j].type==IS_KBD )
										if( KBDDevs[j].dcalListener != null )
											if( KBDDevs[j].isEnabled() )
												KBDDevs[j].dcalListener.inputAvailable( InputDataBytes, InputDataLen );
							}
						}
						IsKBInput=0;
					}	
					// Forces a fresh read at the top of the next pass.
					rvalue = 0;
				}	
			}   
		}

			/**
			 * Reader for the keylock. It runs while any LOCK instance is enabled, on the device
			 * that it was started with.
			 */
			private final class KEYThread extends Thread {
				/**
				 * Volatile because disable() sets the stop flag and reads the offline flag from
				 * another thread.
				 */
				private volatile boolean finKEYAsyncThread=false;
				private volatile boolean isOfflineKey = false;
				/**
				 * This initializer runs when enable() creates the thread, after open() succeeded.
				 * From then on the thread keeps its own reference, and disable() reads it back.
				 */
				private final HIDUSBUsbDriverAccess hidKEYDev = KBDDeviceUSB.this.hidKEYDev;

				public void run() {
					int rvalue = 0;
					int i=0;
					
					while( !finKEYAsyncThread ){
						if( debug ) {
							System.out.println("---------> READ LOCK from USB <---------" );    
						}
						if(isOfflineKey) {
							if( debug ) {
								System.out.println("KEYDeviceUSB in offline state" );
							}
							// Reconnection runs while any LOCK instance is enabled. A failed open
							// is retried every 200 ms.
							if( KEYEnabledRef > 0 ) {							
								rvalue = hidKEYDev.open();
								if(rvalue <= 0) {
									try{
										 Thread.sleep(200);
									} catch (InterruptedException ie) {				
									 Thread.currentThread().interrupt();
									 }
									continue;
								}
								fireSUE(JposConst.JPOS_SUE_POWER_ONLINE);
								isOfflineKey = false;
								if( debug ) {
									System.out.println("KEYDeviceUSB send enable to device" );
								}
								
								// After a reconnect, the same two frames as in enable() are sent
								// again, using the starting instance's OutputDataBytes and
								// outmaxKey. Failures here only add a 1 s pause and do not stop
								// the loop.
								i = 0;
						    	OutputDataBytes[i++]=0x02;
						    	OutputDataBytes[i++]=0x11;
						    	OutputDataBytes[i++]=0x00;
						    	OutputDataBytes[i++]=0x01;
						    	OutputDataBytes[i++]=0x00;
						    	OutputDataBytes[i] = 0x00;
								
								rvalue = hidKEYDev.write(OutputDataBytes, outmaxKey, 2000);
								if( debug ) {
									System.out.println( "KEYDeviceUSB LOCK set to enable " + rvalue );
								}
								if( rvalue < 0 ) { 
									try{
										 Thread.sleep(1000);
									} catch (InterruptedException ie) {				
									 Thread.currentThread().interrupt();
									 }
								}

								rvalue = hidKEYDev.read(InputDataBytes ,300,2000);
								if( rvalue < 0 ) {
									try{
										 Thread.sleep(1000);
									} catch (InterruptedException ie) {				
									 Thread.currentThread().interrupt();
									 }
								}

						    	i = 0;
						    	OutputDataBytes[i++]=0x02;
						    	OutputDataBytes[i++]=0x13;
						    	OutputDataBytes[i++]=0x00;
						    	OutputDataBytes[i++]=0x00;
						    	OutputDataBytes[i++]=0x00;
						    	OutputDataBytes[i]  =0x00;
						    	
						    	rvalue = hidKEYDev.write(OutputDataBytes, outmaxKey, 2000);
								if( rvalue < 0 ) {
									try{
										 Thread.sleep(1000);
									} catch (InterruptedException ie) {				
									 Thread.currentThread().interrupt();
									 }
								}
							}
							
						}
						
						
						// Waits up to 5 s for a reply. -10 is handled as a disconnect, and any
						// other non-positive result is retried after 1 s.
						rvalue = hidKEYDev.read(InputDataBytes ,300,5000);
						
						if( finKEYAsyncThread ){
							break;
						}
						if(rvalue <= 0){
							if(rvalue == -10){
								if( debug ) {
									System.out.println("---------> LOCK we have a disconnect rvalue: " + rvalue );
								}
								fireSUE(JposConst.JPOS_SUE_POWER_OFF_OFFLINE);
								
								// The device is closed while LOCK instances are still enabled; the
								// offline branch above reopens it.
								isOfflineKey = true;
								if(KEYEnabledRef > 0)
								{
									hidKEYDev.close();
								}
								continue;
							}
							
							
							try{
								 Thread.sleep(1000);
							} catch (InterruptedException ie) {				
							 Thread.currentThread().interrupt();
							 }
							continue;
						}

						i=0;
						// Walks the reply in steps of inmaxKey, looking for 0x05 at byte 1 of a
						// step. For example, with inmaxKey 9 and rvalue 18, step 0 is skipped
						// (rvalue 9, i 9), and if byte 10 is 0x05 the loop stops with rvalue 9,
						// which is then dispatched.
						while(rvalue >= inmaxKey && rvalue > 0){
								if( debug ) {
									System.out.println("KEYDeviceUSB: InByte: " + InputDataBytes[i+1]);
								}

								if(InputDataBytes[i+1] == 0x05){
									// The three status bytes after the marker must be zero. If
									// they are not, the loop still stops, and the previous
									// foundLOCKData is sent again.
									if( (InputDataBytes[i+2] == 0x00) && (InputDataBytes[i+3] == 0x00) && (InputDataBytes[i+4] == 0x00))
									{
										if( debug ) {
											System.out.println("KEYDeviceUSB: actual position: 0x"+Integer.toHexString( InputDataBytes[5] ));
				    					}
										// 0x54 maps to position 7; other bytes are reduced by 48
										// and then offset.
										if( InputDataBytes[i+5]  == 0x54 )
										{
											foundLOCKData = 7;
										}
										else
										{
											// For example, a byte of 51 with offset 1 gives 51 -
											// 48 + 1 = 4, and with offset 0 gives 3.
											foundLOCKData = InputDataBytes[i+5] - 48 + keylockKeypositionOffset;
										}
									}
									else {
										if( debug ) {
													System.out.println( "KEYDeviceUSB: Incorrect USB Keylock status");
										}
									}									
							    	break;
								} else {
									rvalue = rvalue - inmaxKey;
									i=i+inmaxKey;
									if( debug ) {
										System.out.println("KEYDeviceUSB receive is not a key" );
									}
								}
						}

						// rvalue stays at least inmaxKey only where the loop stopped at a 0x05
						// chunk, so a reply without a position hands nothing on.
						if( rvalue >= inmaxKey ) {
							IsLOCKInput=true;
							
							InputDataLen=1;

							
							// The position overwrites byte 0 of the starting instance's reply
							// buffer, and one byte is handed on.
							InputDataBytes[0]=(byte)(foundLOCKData & 0xff);

	
							// The search stops at the first LOCK entry that is claimed and has a
							// listener, which alone receives the value. Only when there is no such
							// entry does every enabled LOCK entry with a listener receive it.
							for( i=0; i<KBDDevs.length && !(KBDDevs[i]!= null && IsLOCKInput && KBDDevs[i].type==IS_LOCK && KBDDevs[i].dcalListener != null && KBDDevs[i].isClaimed()); i++);
							if( i < KBDDevs.length) {
								if( KBDDevs[i].dcalListener != null ) { 
									KBDDevs[i].dcalListener.inputAvailable( InputDataBytes, InputDataLen );
								}
							} else {
								for( i=0; i<KBDDevs.length; i++) {
									if( KBDDevs[i]!= null && IsLOCKInput && KBDDevs[i].type==IS_LOCK && KBDDevs[i].dcalListener != null && KBDDevs[i].isEnabled() ) {
									KBDDevs[i].dcalListener.inputAvailable( InputDataBytes, InputDataLen );
									}
								}
							}
							IsLOCKInput=false;
					}

					}
					if( debug ) {
						System.out.println( "KEYDeviceUSB background has finished "+ rvalue );
					}
					
				}   
			}	

	
			/**
			 * Reader for the MSR device. Unlike KEYThread, it reads through the outer field
			 * hidMSRDev, and its reconnect runs only while the instance that started it is
			 * enabled.
			 */
			private final class MSRThread extends Thread {
				/**
				 * Volatile because disable() sets the stop flag and reads the offline flag from
				 * another thread.
				 */
				private volatile boolean finMSRAsyncThread=false;
				private volatile boolean isOfflineMSR = false;

				public void run() {
					int rvalue = 0;
					int i=0;
					
					while( !finMSRAsyncThread )
					{
						if( debug ) {
							System.out.println("---------> READ MSR fom USB <---------" );      
								}
						if(isOfflineMSR) {
							if( debug ) {
								System.out.println("MSRDeviceUSB in offline state" );
							}
							if( isEnabled() ) {							
								// A failed reopen is retried every 200 ms. After success, only the
								// enable frame is resent and its reply read; failures only add a 1
								// s pause.
								rvalue = hidMSRDev.open();
								if(rvalue <= 0) {
									try{
										 Thread.sleep(200);
									} catch (InterruptedException ie) {				
									 Thread.currentThread().interrupt();
									 }
									continue;
								}
								fireSUE(JposConst.JPOS_SUE_POWER_ONLINE);
								isOfflineMSR = false;
				
								i = 0;
						    	OutputDataBytes[i++]=0x01;
						    	OutputDataBytes[i++]=0x11;
						    	OutputDataBytes[i++]=0x00;
						    	OutputDataBytes[i++]=0x0f;
						    	OutputDataBytes[i++]=0x00;
						    	OutputDataBytes[i]  =0x00;
						    	
						    	rvalue = hidMSRDev.write(OutputDataBytes, outmaxMSR, 2000);
								if( debug ) {
									System.out.println( "MSRDeviceUSB MSR set to enable 4 Tracks " + rvalue );
								}
								if( rvalue < 0 ) { 

									try{
										 Thread.sleep(1000);
									} catch (InterruptedException ie) {				
									 Thread.currentThread().interrupt();
									 }
								}

								rvalue = hidMSRDev.read(InputDataBytes ,300,2000);
								if( rvalue < 0 ) {

									try{
										 Thread.sleep(1000);
									} catch (InterruptedException ie) {				
									 Thread.currentThread().interrupt();
									 }
								}              
							}
						}
						
						// Reads into InputDataTemp, so the reconnect reply held in InputDataBytes
						// does not mix with track data.
						rvalue = hidMSRDev.read(InputDataTemp ,300,5000);
						
						if( finMSRAsyncThread ){
							break;
						}
						// -10 is handled as a disconnect, and any other non-positive result is
						// retried after 1 s.
						if(rvalue <= 0){
							if(rvalue == -10){
								if( debug ) {
									System.out.println("---------> MSR we have a disconnect rvalue: " + rvalue );
								}
								fireSUE(JposConst.JPOS_SUE_POWER_OFF_OFFLINE);
								
								isOfflineMSR = true;
								if(isEnabled())
								{
									hidMSRDev.close();
								}
								continue;
							}
							try{
								 Thread.sleep(1000);
								} catch (InterruptedException ie) {				
								 Thread.currentThread().interrupt();
								 }
							continue;
						}

						byte[] parsedData = null;
						
						
						try {
							if( logger.isTraceEnabled() ){
								// Byte 0 of each read is skipped: both the trace and the parser
								// start at index 1 with rvalue - 1 bytes.
								logger.trace("DCAL_MSR got data: " + TraceRetailDevice.transformFromByteArray(InputDataTemp, 1, rvalue-1) );
							}
							parsedData = MSRUSBDataParser.parseMsrData(
									InputDataTemp, 
									1, 
									rvalue-1, 
									ignoreStartSentinalError, 
									true);
						}
						catch (Exception e ) 
						{
							// A read that fails to parse is logged and dropped; the loop goes on
							// with the next read.
							logger.debug("DCAL_MSR parsing error occurred: %s", e.getMessage());
							if( logger.isErrorEnabled()){
								logger.error( MSRUSBDataParser.exceptionToString(e));
							}
							continue;
						}
						if( logger.isTraceEnabled() ){
							logger.trace("DCAL_MSR parsed data: " + TraceRetailDevice.transformFromByteArray(parsedData, 0, parsedData.length) );
						}
						
						// Every enabled MSR instance with a listener receives the same parsedData
						// array.
						for( i=0; i<KBDDevs.length; i++) 
						{
							if(	KBDDevs[i]!= null &&
							KBDDevs[i].type==IS_MSR &&
							KBDDevs[i].dcalListener != null &&
							KBDDevs[i].isEnabled() )
							{
	
								KBDDevs[i].dcalListener.inputAvailable( parsedData, parsedData.length );
							}
						}
					}
					if( debug ) {
						System.out.println( "MSRDeviceUSB background has finished "+ rvalue );
					}
					
				}   
			}
			
			
	/**
	 * Not used by the reader threads; it only prints a debug line.
	 */
	@Override
	public void run() {
		if( debug ) {
			System.out.println( "@@@@@@@@@@---->run() in run type: "+ type+"<------ @@@@@@@@@@@@@@@@@" );
		}
	}
	
	
	
}
