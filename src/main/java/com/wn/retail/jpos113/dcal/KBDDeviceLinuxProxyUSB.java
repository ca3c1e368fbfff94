package com.wn.retail.jpos113.dcal;

import com.wn.log.WNLogger;
import com.wn.log.liblogger.WNLibLoggerFactory;
import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113base.comm.SemClaimer;
import com.wn.retail.jpos113base.utils.ExtCmdExecuter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.StringTokenizer;

import jpos.JposConst;
import jpos.JposException;

//--------------------------------------------------------------------------
/**
 * Dcal part for USB HID keyboard, keylock and MSR devices under Linux.
 * The data is exchanged with a proxy daemon via named pipes.
 * <P>
 * Following parameters are used to start the 'open chain':
 * <ul>
 * <li>dcalClass = LOCK | KBD | MSR   (required)</li>
 * <li>uses = <ID> (optional)     </li>
 * <li>vendorid = <ID> (optional) [default = 0xAA7]</li>
 * <li>productid = <ID>[,<ID>...] (optional)</li>
 * <li>instanceNo = [0,1...] (optional)</li>
 * <li>inputproxydaemon =  (optional, used if dcalClass = KBD)</li>
 * <li>lockmsrdaemon =  (optional, used if dcalClass = [MSR | LOCK])</li>
 * <li>usage = <ID> (optional) [default = 0x1500]</li>
 * <li>infifo = <ID> (optional)</li>
 * <li>outfifo = <ID> (optional)</li>
 * <li>ignoreStartSentinalErrors = boolean (optional)</li>
 * <li>proxyClearTime = int (optional) [default = 0]</li> 
 * <li>repetitionsToConnect = int (optional) [default = 20]</li>
 * <li>keylockKeypositionOffset = [0|1] (optional) [default = 1] </li>
 * </ul>
 * </P>
 *
 * <h3>Setting the JUL Logger</h3>
 * The logger name is created the following way:
 * <code> "POSKeyboard." + logicalName + ".DCAL" </code>
 *
 * <h3>Default daemon commands</h3>
 * <ul>
 * <li><code>inputproxydaemon</code> = /usr/local/javapos/wn/bin/inputproxyd</li>
 * <li><code>lockmsrdaemon</code> = /usr/local/javapos/wn/bin/usbhidproxyd</li>
 * </ul>
 *
 * @version $Revision: 18983 $
 */
public class KBDDeviceLinuxProxyUSB extends IRetailDevice
{
  /** SVN-Revision for Manifest **/
  public final static String SVN_REVISION = "$Revision: 18983 $";
  /** SVN-Date for Manifest **/
  public final static String SVN_DATE     = "$LastChangedDate:: 2014-11-12 09:01:28#$";
      
  // Attributes of the multiDCAL
 
  /** only a constant */
  static final int IS_KBD = 1;
  /** only a constant */
  static final int IS_LOCK = 2;
  /** only a constant */
  static final int IS_MSR = 3;

  private boolean startAsync = true;
  private int maxTries = 1;

  private final WNLogger logger;
  /** Private: Temp value to store the opening DCAL chain */
  private String usesName = "";
  /** Private: Temp value to store the tracing level */
  private int traceLevel = 0;
  /** Private: counter appended to the name of the inbound namedPipe */
  private int fifo_icnt = 0;
  /** Private: counter appended to the name of the outbound namedPipe */
  private int fifo_ocnt = 0;
  /** Private: name of the outbound namedPipe of the current enable */
  private String outFifoName = "";
  /** Private: name of the inbound namedPipe of the current enable */
  private String inFifoName = "";
  /** Private: Used as shortcut holding the <uses> OSConfig data */
  private OSServiceConfiguration OSSC = null;
  /** Private: Flag to store the config value 'ignoreStartSentinalErrors' */
  private boolean ignoreStartSentinalError = false;

  /** protected (derived classes): instance number from the configuration **/
  protected int instanceNo;
  /** protected (derived classes): default here, may be overridden by the configuration */
  protected String usage = "0x1500";
  /** protected (derived classes): default here, may be overridden by the configuration */
  protected String InFifo = "/var/opt/wn/fifos/fifo-from-";
  /** protected (derived classes): default here, may be overridden by the configuration */
  protected String OutFifo = "/var/opt/wn/fifos/fifo-to-";
  /** protected (derived classes): default here, may be overridden by the configuration */
  protected String vendorID = "0xAA7";
  /** protected (derived classes): default here, may be overridden by the configuration */
  protected String inputProxyDaemonCommand = "/usr/local/javapos/wn/bin/inputproxyd";
  /** protected (derived classes): default here, may be overridden by the configuration */
  protected String lockMSRDaemonCommand = "/usr/local/javapos/wn/bin/usbhidproxyd";

  /** protected (derived classes): Used as a helper for getting the proxy data... */
  protected RandomAccessFile accessPipeW;
  /** protected (derived classes): Used as a helper for getting the proxy data... */
  protected RandomAccessFile accessPipeR;

  /** Private: Used as reference counter for the keyboard resource */
  private static int KBDRef    = 0;
  /** Private: Used as reference counter for the keyboard enable subcall */
  private static int KBDEnabledRef = 0;
  /** Private: Used as reference counter for the MSR enable subcall */
  private static int MSREnabledRef = 0;
  /** Private: Used as reference counter for the LOCK enable subcall */
  private static int KEYEnabledRef = 0;
  
  /** Thead for KBD */
  private static KBDThread kbdThread=null;
  /** Thead for LOCK */
  private static KEYThread keyThread=null;
  /** Thead for MSR */
  private static MSRThread msrThread=null;

    /** to allow KBD, LOCK, MSR under USB internal communication takes place */
  private static KBDDeviceLinuxProxyUSB[] KBDDevs = null;
  
  private int type = 0;
  private byte LEDstate;

    /** listener receiving the input data of this instance */
  private DCALEventListener dcalListener = null;
  
  /** semaphore used to claim the device */
  private SemClaimer theClaimer = null;

  /////////////////////////////////////////////////////////////////

  /** Private:  buffer for saving the input raw data */
  private byte[] InputDataBytes = new byte[300];
  /** Private:  variable for saving the input data len */
  private int InputDataLen = 0;

  /**  time period for clearing the device buffers (in milliseconds) **/
  private int proxyClearTime = 0;
  /** how often to try to open the named pipe **/
  private int repetitions = 20;
  /** Flag field */
  private static boolean IsLOCKInput = false;

  /** flag: opened state --> open, isOPened() */
  private boolean isOpened = false;
  /** flag: claimed state --> claimed */
  private boolean isClaimed = false;
  /** flag: enabled state --> enabled */
  private boolean isEnabled = false;

  /** influences the input for the keyboard lock */
  private int keylockKeypositionOffset = 1;

  private final static boolean debug;

  private String openName;
  
  static  {
    boolean prop;
    try {
      // True only if the system property is "true" in any case. A SecurityException turns debug
      // output off.
      prop = Boolean.getBoolean("WNJavaPOS.KBDDeviceLinuxProxyUSB.debug");
    }
    catch (SecurityException e) {
      prop = false;
    }
    debug = prop;
  }
//--------------------------------------------------------------------------
  /**
   * Constructs a instance of Input Linux DCAL via USB .<BR>
   * @param dcalClass     KBD|LOCK|MSR of the proxy device
   * @param regEntries    config data with usable config entries
   * @exception JposException if the configuration is not valid
   */
  public KBDDeviceLinuxProxyUSB(String dcalClass, OSServiceConfiguration regEntries) throws JposException
  {
    // The logical name is part of both the logger name and the semaphore name.
    openName = regEntries.getValue("logicalName");
    if (debug)  System.out.println("#################  KBDDeviceProxy  ###########################");
    if (debug)  System.out.println("KBDDeviceLinuxProxyUSB('"+dcalClass+"', "+regEntries + ") called.");
    
    String loggerName = String.format("POSKeyboard.%s.DCAL", openName);

    logger = WNLibLoggerFactory.getLogger(loggerName);

    dcalClass = dcalClass.trim();
    // The class is trimmed and matched ignoring case. Anything but KBD, LOCK or MSR fails with
    // JPOS_E_NOSERVICE.
    if (dcalClass.equalsIgnoreCase("KBD"))        { type = IS_KBD; }
    else if (dcalClass.equalsIgnoreCase("LOCK" )) { type = IS_LOCK; }
    else if (dcalClass.equalsIgnoreCase("MSR"))   { type = IS_MSR; }
    else
    {
      throw new JposException( JposConst.JPOS_E_NOSERVICE,
            "config param 'dcalClass'='"+dcalClass+"'"+"of KBDDeviceLinuxProxyUSB not correct"+
            " under "+ regEntries.getKeyName() +
            ": only KBD LOCK MSR allowed!");
    }

    String key = null;
    String value = null;

    key = "keylockKeypositionOffset";
    if ( (value=regEntries.getValue("keylockKeypositionOffset")) != null)
    {
      // Only "0" or "1" is accepted. Anything else fails with JPOS_E_ILLEGAL.
      if (value.trim().equals("0"))      { keylockKeypositionOffset = 0; }
      else if ( value.trim().equals("1"))  {keylockKeypositionOffset = 1; }
      else
      {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "invalid configuration: '"+key+"' = '"+value+"'" );
      }
    }
    if (debug)  System.out.println("keylockKeypositionOffset set to " + keylockKeypositionOffset);

    OSSC = regEntries;

    // With "uses", OSSC points at the entry "service.<uses>", which must exist. All other settings
    // are still read from regEntries.
    this.usesName = regEntries.getValue( "uses");
    if( this.usesName != null)
    {
      this.usesName = "service."+this.usesName;
      try{
        OSSC = new OSServiceConfiguration(this.usesName);
      }
      catch( Exception e){
        throw new JposException( JposConst.JPOS_E_NOSERVICE,
              "configuration entry 'uses' found but "+
              "reference entry '"+this.usesName+"' does not exist.");
      }
    }
    else
    {
      // Without "uses", the own entry's key name is kept for messages.
      this.usesName = OSSC.getKeyName();
    }

    // infifo
    key = "infifo";
    // Without "infifo" the type number is appended, so KBD, LOCK and MSR get separate pipes. For
    // KBD this gives ".../fifo-from-1", and enable() then appends its counter.
    if ((value=regEntries.getValue("infifo")) == null) { InFifo = InFifo+type; }
    else                                               { InFifo = value; }
    if (debug)  System.out.println("InFifo set to " + InFifo);

    // outfifo
    key = "outfifo";
    if ( (value=regEntries.getValue( "outfifo")) == null) {OutFifo = OutFifo+type; }
    else                                                  { OutFifo = value; }
    if (debug)  System.out.println("OutFifo set to " + OutFifo);

    // vendorid
    key = "vendorid";
    if ( (value=regEntries.getValue( "vendorid")) != null) { vendorID = value; }
    if (debug)  System.out.println("VendorID set to " + vendorID);

    // productid 
    key = "productid";
    if ( (value=regEntries.getValue( "productid")) != null) {
        // A comma-separated list is split and trimmed: "0x101, 0x402" gives {"0x101", "0x402"}.
        // Empty tokens are skipped. A value with a leading comma or without commas is kept as a
        // single id.
        if ( value.indexOf(",") > 0 ) {
      StringTokenizer st = new StringTokenizer(value,",");
      this.productIDs = new String[ st.countTokens() ];
      for ( int i=0; i<this.productIDs.length && (st.hasMoreTokens()); i++ ) {
          this.productIDs[i] = st.nextToken().trim();
      }
      
        } else {
  this.productIDs = new String[] { value.trim() };
        }
    }
    if (debug)  System.out.println("ProductID set to " + value);

    // instanceNo
    key = "instanceNo";
    if ( (value=regEntries.getValue( "instanceNo")) == null) { this.instanceNo = 0; }
    else {
      // -2 marks an unparsable value, which falls back to 0. "0x10" gives 16.
      this.instanceNo = string2Int( value, -2);
      if( this.instanceNo == -2) this.instanceNo = 0;
    }
    if (debug)  System.out.println("instanceNo set to " + this.instanceNo);

    // usage
    key = "usage";
    if ( (value=regEntries.getValue( "usage")) != null) { this.usage = value; }
    if (debug)  System.out.println("usage set to " + this.usage);

    key = "ignoreStartSentinalErrors";
    // Only "true" in any case sets the flag. Any other value leaves it false.
    if( (value=regEntries.getValue("ignoreStartSentinalErrors")) != null
        && value.equalsIgnoreCase("true")) {
            ignoreStartSentinalError = true;
    }
    if (debug)  System.out.println("ignoreStartSentinalError set to " + ignoreStartSentinalError);
    
    key = "proxyClearTime";
    if ( (value=regEntries.getValue( "proxyClearTime")) != null) {
      // An unparsable value keeps the default.
      this.proxyClearTime = string2Int( value, this.proxyClearTime);
    }
    if (debug)  System.out.println("proxyClearTime set to " + this.proxyClearTime);

    key = "repetitionsToConnect";
    if ((value=regEntries.getValue("repetitionsToConnect")) != null) {
        this.repetitions = string2Int(value, this.repetitions);
    }
    if (debug) System.out.println("repetitions set to " + this.repetitions);

    
    try {
      if (type!=IS_LOCK)  // LOCK devices are not claimed via semaphore
      {
        // The name combines type and logical name, so KBD and MSR of one logical name use separate
        // semaphores. Type 1 and logical name "X" give "WNJavaPOS-USBKBD-1X".
        String semName = "WNJavaPOS-USBKBD-"+type+openName;
        if( debug) System.out.println( "KBDDeviceLinuxProxyUSB"+type+".ctor(): instanciation SemClaimer("+semName+")");
        this.theClaimer = new SemClaimer( semName );
      }
    } catch ( Exception ex) {
        throw new JposException(JposConst.JPOS_E_NOSERVICE,
      "KBDDeviceLinuxProxyUSB: cannot create a semClaimer object for configuration " + usesName);
    }
    
    key = "inputproxydaemon";
    if ( (value=regEntries.getValue("inputproxydaemon")) != null) {
        inputProxyDaemonCommand = value;
    }
    if (debug) System.out.println("inputProxyDaemonCommand set to " + inputProxyDaemonCommand);

    key = "lockmsrdaemon";
    if ( (value=regEntries.getValue("lockmsrdaemon")) != null) {
        lockMSRDaemonCommand = value;
    }
    if (debug) System.out.println("lockMSRDaemonCommand set to " + lockMSRDaemonCommand);

    // register this instance in the shared device table
    if (KBDRef!=0) {KBDRef++;
                    for (int i = 0; i < KBDDevs.length; i++)  {if (KBDDevs[i]==null) {KBDDevs[i] = this;
                                                                                    break;}}}
    else {KBDRef++;
         KBDDevs = new KBDDeviceLinuxProxyUSB[10];
         for (int i=0; i<KBDDevs.length; i++)    KBDDevs[i] = null;
         KBDDevs[0] = this;}

    isOpened = true;
  } // end constructor

  /**
   * Instance field initializers run before the constructor body, so this default is already in
   * place when the "productid" entry is read and can be replaced there.
   */
  private String productIDs[] = { "0x101", "0x402" };



////////////////////////////////////////////////////
// start of part of           IDeviceService13 implementation
////////////////////////////////////////////////////
  /**  flag: opened state */
  public boolean isOpened()
  {
    return isOpened;
  }

  public void close() throws JposException{
    if (debug) System.out.println("KBDDeviceLinuxProxyUSB"+type+".close() called.");
    if (!isOpened)  throw new JposException( JposConst.JPOS_E_CLOSED,
               "KBDDeviceLinuxProxyUSB"+type+": for configuration " + usesName + "is closed.");

    // Disable and release run before the semaphore is closed. Their errors are ignored so that
    // close() always completes.
    if (isEnabled()) {try{ disable(); }catch( JposException ex){  }}

    if (isClaimed())  {try{ release(); }catch( JposException ex){  }}

    isOpened = false;
    if (theClaimer != null)
        theClaimer.close();
    // Removing the entry stops the reader threads from handing input to a closed instance.
    KBDRef--;
    for (int i = 0; i < KBDDevs.length; i++){if (KBDDevs[i]==this) {KBDDevs[i] = null;
                                                                                                           break;}}
  } // close

  public void claim() throws JposException
  {
    claim(0);
  } // claim
  
  public void claim(int timeout) throws JposException
  {
    if (debug) System.out.println("KBDDeviceLinuxProxyUSB"+type+".claim("+timeout+") "+type+" called.");
    if (!this.isOpened) throw new JposException( JposConst.JPOS_E_CLOSED,
               "KBDDeviceLinuxProxyUSB: for configuration " + usesName + " is closed.");
    if (debug && this.isClaimed) System.out.println("KBDDeviceLinuxProxyUSB"+type+".claim(): already claimed.");
    if (this.isClaimed)  return;

    String Msg = "KBDDeviceLinuxProxyUSB: for configuration " + usesName + " is already claimed by another DS.";
    // A timeout of 0 is passed to the semaphore as 1.
    if (timeout == 0)  timeout = 1;
    int ret = 0;
    if (theClaimer != null)
    {String SemClaimerName = "WN-JavaPOS-Keyboard"+openName+"";
    ret = theClaimer.claim(timeout, SemClaimerName);
    if (debug) System.out.println("KBDDeviceLinuxProxyUSB"+type+".claim(): " + "calling theClaimer(timeout=" + timeout + ",name=" + SemClaimerName);
    }
    // A negative result from the semaphore means the claim failed. The native code is put into the
    // message.
    if (ret < 0)
    {
      throw new JposException(
          JposConst.JPOS_E_TIMEOUT,
          "KBDDeviceLinuxProxyUSB: for configuration " + usesName + ", " + Msg + ", native error=" + ret);
    } 
    // every registered instance of the same type is checked
    for ( int i = 0; i < KBDDevs.length; i++) {
  if ( (KBDDevs[i]!=null) 
       && (KBDDevs[i].type==this.type) ) {
      if( KBDDevs[i].isClaimed() ){
        // The semaphore is given back before throwing, so a refused claim holds nothing.
        if (theClaimer != null)     {theClaimer.release();}
        throw new JposException( JposConst.JPOS_E_TIMEOUT, Msg);
      }
  }
    }
    isClaimed = true;
  } // claim


  public void release() throws JposException
  {
    if (debug) System.out.println("KBDDeviceLinuxProxyUSB"+type+".release()  called.");
    if (!isOpened)   throw new JposException( JposConst.JPOS_E_CLOSED,
               "KBDDeviceLinuxProxyUSB"+type+" is closed.");

    // Releasing an unclaimed instance is JPOS_E_ILLEGAL. An enabled instance is disabled first.
    if (!isClaimed)  throw new JposException( JposConst.JPOS_E_ILLEGAL,
               "KBDDeviceLinuxProxyUSB"+type+" was not claimed");

    if (isEnabled())  {try{ disable(); }catch(JposException ex){ }}
    int ret=0;
    if (theClaimer != null)   ret = theClaimer.release();
    if (ret < 0) throw new JposException(
      JposConst.JPOS_E_ILLEGAL, "KBDDeviceLinuxProxyUSB"+type+" was not claimed, native error=" + ret);
    isClaimed = false;
  } // release

  /**  flag: claimed state */
  public boolean isClaimed()
  {
    return isClaimed;
  }

  public void enable() throws JposException{
    if (debug) System.out.println("KBDDeviceLinuxProxyUSB"+type+".enable()  called.");
    if (!isOpened)  throw new JposException(JposConst.JPOS_E_CLOSED,
               "KBDDeviceLinuxProxyUSB: for configuration " + usesName + "is closed.");

    // LOCK has no semaphore and may be enabled without a claim.
    if ((!isClaimed) && (type != IS_LOCK))
      throw new JposException(
        JposConst.JPOS_E_CLAIMED,
        "KBDDeviceLinuxProxyUSB: for configuration " + usesName + "is not claimed.");

    // Enabling again is a no-op and starts no second proxy.
    if (isEnabled) return;

    // Each enable() uses fresh pipe names. The counters run 1..80, then wrap to 0. With the
    // default InFifo and type KBD (1), the second enable reads from ".../fifo-from-12".
    fifo_icnt++;
    if (fifo_icnt > 80) fifo_icnt = 0;
    fifo_ocnt++;
    if (fifo_ocnt > 80) fifo_ocnt = 0;

    outFifoName = OutFifo+fifo_ocnt;
    inFifoName = InFifo+fifo_icnt;
    if (debug)    System.out.println("Open Proxy with IN-FIFO " + inFifoName);
    if (debug)    System.out.println("Open Proxy with OUT-FIFO " + outFifoName);
    if (type == IS_KBD) {
    String cmd = inputProxyDaemonCommand;
    String thevid = "--vendorid=" + vendorID;
    // KBD uses only the first product id. Further ids are tried only for LOCK and MSR.
    String thepid = "--productid=" + this.productIDs[0];
    String theUsagePage = "--usagepage=0xFF45";
    String theUsage = "--usage=" + this.usage;
    String theOutFifo = "--fifo-to-proxy=" + outFifoName;
    String theInFifo = "--fifo-from-proxy=" + inFifoName;
    String theLevel = "--tracelevel=" + traceLevel;
    String parameter = thevid + " " + thepid + " " + theUsagePage + " " +
                       theUsage + "  " + theOutFifo + " " + theInFifo + " " + theLevel;
    int rvalue = 0;
    // -1 marks the LED state as unknown until the proxy reports it. writeRead() waits for a
    // non-negative value.
    LEDstate = -1;
    if( debug) System.out.println("Try to call inputproxy: " + cmd + " " + parameter);
    // Only the first enable of a KBD instance starts the input proxy. Later KBD instances only
    // open the pipes while the shared KBD thread is running.
    if( KBDEnabledRef==0 ) {
    	try {
            rvalue = ExtCmdExecuter.executeCommand( cmd + " " + parameter, this.logger, this.startAsync, this.maxTries );
    	}
    	catch ( Exception ex) {
            throw new JposException(JposConst.JPOS_E_NOSERVICE,"KBDDeviceLinuxProxyUSB: cannot call inputproxy on " + cmd);
    	}
        if( debug) System.out.println("call inputproxy for kbd started return: " + rvalue);
    }
    
    //checking for Fifo existence
    checkFifo( repetitions );

    }
    else if ((type == IS_LOCK) || (type == IS_MSR)) {
      // try each configured product id until the proxy fifo is available
      int i;
  // For LOCK and MSR, the proxy is started once per configured product id. The first id whose
  // pipes open ends the loop. Only the failure on the last id reaches the caller.
  for ( i = 0; i < productIDs.length; i++ ) {
      StringBuffer commandLineBuffer =
    new StringBuffer( this.lockMSRDaemonCommand ).append( " " ).
    append( "--vendorid=" ).append( this.vendorID ).append( " " ).
    append( "--productid=" ).append( this.productIDs[ i ] ).append( " " ).
    append( "--usagepage=0xFF45 " ).
    append( "--usage=" ).append( this.usage ).append( " " ).
    append( "--fifo-to-proxy=" ).append( this.outFifoName ).append( " " ).
              append( "--fifo-from-proxy=" ).append( this.inFifoName ).append( " " ).
    append( "--tracelevel=" ).append( this.traceLevel );
        if( debug) System.out.println( "Try to call hidproxy: " + commandLineBuffer.toString() );
    int rvalue = 0;
    try{
      rvalue = ExtCmdExecuter.executeCommand( commandLineBuffer.toString(), this.logger, this.startAsync, this.maxTries );
    }
    catch ( Exception ex) {
        throw new JposException(JposConst.JPOS_E_NOSERVICE,"KBDDeviceLinuxProxyUSB: cannot call hidproxy");
    }
    if( debug) System.out.println( "++++++++++++++++ call usbhidproxy for key and msr started return: " + rvalue );
    try {
          checkFifo( repetitions );
          break;
      }
      catch (JposException je) {
    if ( i >= productIDs.length-1 ) { throw je; }
      }
      }
  
    }

    else {
      // The constructor only accepts the three types, so a constructed instance does not reach
      // this branch.
      throw new JposException(
        JposConst.JPOS_E_ILLEGAL,
        "KBDDeviceLinuxProxyUSB"+type+" was not opened type wrong");
    }
    // The reader threads are static and shared by type. Every enable counts, a thread starts only
    // while its enable counter is 0, and it hands input to every registered instance of that type.
    isEnabled = true;
    if ((type == IS_KBD) && (KBDEnabledRef++==0)) {
                                                 kbdThread = new KBDThread();
                  kbdThread.setName("KBDDeviceLinuxProxyUSB"+type);
                  kbdThread.finKBDAsyncThread = false;
                  kbdThread.start();
          if (debug) System.out.println("KBDDeviceLinuxProxyUSB"+type+".enable() returns.");}
    if ((type == IS_LOCK) && (KEYEnabledRef++==0)) {
                                                  keyThread = new KEYThread();
                  keyThread.setName("KBDDeviceLinuxProxyUSB"+type);
                  keyThread.finKEYAsyncThread = false;
                  keyThread.start();
          if (debug) System.out.println("KBDDeviceLinuxProxyUSB"+type+".enable() returns.");}
    if ((type == IS_MSR)  && (MSREnabledRef++==0)) {
                                                  msrThread = new MSRThread();
                  msrThread.setName("KBDDeviceLinuxProxyUSB"+type);
                  msrThread.finMSRAsyncThread = false;
                  msrThread.start();
          if (debug) System.out.println("KBDDeviceLinuxProxyUSB"+type+".enable() returns.");}
  } // enable

  public void disable() throws JposException
  {
    if (debug) System.out.println("KBDDeviceLinuxProxyUSB"+type+".disable()  called.");
    // Disabling a disabled instance is a no-op and sends nothing to the proxy.
    if (!isEnabled) return;

    // The "E" command is written while the write pipe is still open. After pipe_close() it could
    // not be sent.
    pipe_write("E".getBytes());
    if (debug) System.out.println("+++++++++ PIPE CLOSE") ;
    pipe_close();
    // A type's thread is stopped only when its enable counter drops to 0. join() waits until the
    // run loop has seen the finish flag.
    if ((type == IS_KBD) && (--KBDEnabledRef==0)) {kbdThread.finKBDAsyncThread=true;
                                                   try{kbdThread.join();}catch(InterruptedException ie){}
                                                   kbdThread = null;}
    if ((type == IS_LOCK) && (--KEYEnabledRef==0)) {keyThread.finKEYAsyncThread=true;
                                                    try{keyThread.join();}catch(InterruptedException ie){}
                                                    keyThread = null;}
    if ((type == IS_MSR) && (--MSREnabledRef==0)) {msrThread.finMSRAsyncThread=true;
                                                   try{msrThread.join();
                                                       if (debug) System.out.println("KBDDeviceLinuxProxyUSB"+type+".thread terminated.");}
                                                   catch(InterruptedException ie){if (debug) System.out.println("KBDDeviceLinuxProxyUSB"+type+"exception.thread NOT terminated.");}
                                                   msrThread = null;}
    isEnabled = false;
    if (debug) System.out.println("KBDDeviceLinuxProxyUSB"+type+".disable() returns.");
  } // disable

  public boolean isEnabled(){return isEnabled;}

  public void addEventListener( DCALEventListener l) throws JposException{
  // Only one listener per instance. A second one fails with JPOS_E_NOSERVICE.
  if( dcalListener != null)
  throw new JposException( JposConst.JPOS_E_NOSERVICE,
             "KBDDeviceLinuxProxyUSB"+type+": listener already installed.");
  dcalListener = l;
  } // addEventListener

  /**
   * Clears the listener whatever argument is given.
   */
  public void removeEventListener( DCALEventListener l)    { dcalListener = null; }

  public void flush( int timeout) throws JposException{
  if( !this.isOpened) throw new JposException( JposConst.JPOS_E_CLOSED,
    "KBDDeviceLinuxProxyUSB: for configuration " + usesName + "is closed.");
  // Only the stored length is reset. Bytes already in the buffer are left.
  InputDataLen = 0;
  } // flush

  public String getDescription( int idx) {
      if     ( idx==0) return "entry '" + this.usesName + "',  port usb-keyboard";
      else if( idx==1) return "usb-keyboard";
      else             return  "";
  } /* getDescription() */

  public OSServiceConfiguration getOSServiceConfiguration() {
      return OSSC;
  }
  
  public  boolean write( byte[] data, int offset, int bytes, int timeout) throws JposException
  {
      throw new JposException( JposConst.JPOS_E_ILLEGAL,
         "KBDDeviceLinuxProxyUSB: read() called for configuration " + usesName + " not allowed");
  } // write

  /**
   * Returns 0 on success or -2 on an I/O error.
   */
  public int pipe_write(byte[] b)
    {
     try {
      accessPipeW.write(b);
      return 0;
     } catch (IOException ioe) {if (debug) System.out.println("pipe IOEXCEPTION !!!");return -2;}
   }

  public int pipe_read_kbd(byte[] b,int off,int len){
      int i = 0;
      byte[] buffer = new byte[5];
      try {
    // Reads up to len+1 bytes. With the KBD thread's 4-byte buffer that is 5 bytes: a leading
    // marker byte and four payload bytes.
    i = accessPipeR.read(buffer,off,len+1);
    if ((buffer[0] & 0xFF) != 0xEE) {
        for (int k = 1; k < i; k++) {
      if ((buffer[k] & 0xFF) == 0xEE)  {
          if (i>0){i = accessPipeR.read(buffer,off,k);// discard the bytes up to the marker

          };
          // A return of -1 makes the KBD thread wait one second before reading again.
          return -1;
      }
        }
    }
    b[0] = buffer[1];
    b[1] = buffer[2];
    b[2] = buffer[3];
    b[3] = buffer[4];
           if (debug) System.out.println("pipe_read_kbd b[0] "+b[0]+"-b[1] "+b[1]+"-b[2] "+b[2]+"-b[3] "+b[3]);

    // A report whose fourth byte is 0 carries the LED state in its third byte. The KBD thread does
    // not forward such reports as key input.
    if (b[3] == 0x00) LEDstate = b[2];

    return i;
     } catch (Exception ex)  {if (debug) System.out.println("pipe IOEXCEPTION !!!");return -2;}
}

  /**
   * Returns the byte count, -1 at end of stream, or -2 on an error.
   */
  public int pipe_read(byte[] b,int off,int len){
      int i = 0;
     try {
      i = accessPipeR.read(b,off,len);
                  if (debug) System.out.println("pipe_read readed length: " + i);
            return i;
     } catch (Exception ex)  {if (debug) System.out.println("pipe IOEXCEPTION !!!");return -2;}

  }

 /**
  * The read side is closed before the write side. An I/O error becomes JPOS_E_ILLEGAL.
  */
 public void pipe_close() throws JposException
  {
     try {
      if ( accessPipeR != null ) accessPipeR.close();
      if ( accessPipeW != null ) accessPipeW.close();
     } catch (IOException ioe) {if (debug) System.out.println("pipe IOEXCEPTION !!!");
                                                    throw new JposException( JposConst.JPOS_E_ILLEGAL,
     "KBDDeviceLinuxProxyUSB"+type+" can't close the Pipe");}
  }


  public int read(byte[] buffer,int offset,int maxBytes,int timeout)
    throws JposException {
    throw new JposException( JposConst.JPOS_E_ILLEGAL,
        "KBDDeviceLinuxProxyUSB: read() called for configuration " + usesName + " not allowed");
  } // read

  public int writeRead(byte[] data,int dataOffset,int bytes,
       byte[] buffer,int bufferOffset,int maxBytes,
       int timeout) throws JposException
  {
     int mytimeout ;

    if (debug) System.out.println("********* KBDDeviceLinuxProxyUSB  read LED timeout: " + timeout);
    // Only the LED query shape is served: one byte at data offset 0 and buffer offset 0. Every
    // other call ends with JPOS_E_ILLEGAL.
    if ((dataOffset == 0) && (bytes == 1) && (bufferOffset == 0))
  {
  pipe_write("L".getBytes());
  // The wait budget is timeout plus 200 ms, checked in 100 ms steps. A timeout of 1000 allows 12
  // checks before JPOS_E_TIMEOUT.
  mytimeout = timeout+200;
  while (true)
         {
  // LEDstate is reset to -1 only in enable(), so a state already reported since then is returned
  // at once. The value is stored into the reply buffer[bufferOffset].
  if (LEDstate >= 0)
               {  buffer[bufferOffset] = LEDstate;
            return 0;
            }
         try{Thread.sleep(100L);}catch(InterruptedException ie){}
         mytimeout = mytimeout - 100;
         if (mytimeout <= 0)
             {
              throw new JposException( JposConst.JPOS_E_TIMEOUT,
                    "KBDDeviceLinux: writeRead() LED not available " + usesName + " not allowed ");
             }
   }
 }

       throw new JposException( JposConst.JPOS_E_ILLEGAL,
    "KBDDeviceLinux: writeRead() called "+
    "for configuration " + usesName + " not allowed ");

} // writeRead


/**
 * Reads the KBD pipe of the instance that started it and hands key reports to all enabled KBD
 * instances.
 */
public class KBDThread extends Thread
{
  public volatile boolean finKBDAsyncThread = false;

  @Override
  public void run()
  {
    int i = 0;
    byte[] buffer = new byte[4];
    int recBytes = 0;

    if (debug) System.out.println("KBDDeviceLinuxProxyUSB KBD...");
    while( !finKBDAsyncThread )  {
   if (debug) System.out.println("---------> READ KBD from Proxy <---------");
   int ret = pipe_read_kbd(buffer,recBytes,buffer.length);
   if (debug) System.out.println("KBDDeviceLinuxProxyUSB.run():KB-Data return read:"+buffer+" ret: "+ret);
   // -1 (a dropped report, end of stream) or -2 (a read error, as on a closed pipe) waits a second.
   if (ret < 0)                 {
             try{Thread.sleep(1000L);}catch(InterruptedException ie){}
              continue;
   }
   InputDataLen = 0;
   // Reports with a zero fourth byte are LED replies and are skipped here.
   if (buffer[3] != 0x00)           {
     for (i=0;i< 4;i++)                       { InputDataBytes[InputDataLen++] =  (byte) (buffer[i]&0xff);}

         if( debug){
           System.out.println("KBDDeviceLinuxProxyUSB.InputDataLen:"+ InputDataLen);
     System.out.println("KBDDeviceLinuxProxyUSB.InputDataBytes:"+InputDataBytes[3]+" "+InputDataBytes[2]+" "+InputDataBytes[1]+" "+InputDataBytes[0]);
         }
   }else continue;

    // Key data goes to every enabled KBD instance that has a listener.
    for (i=0;i < KBDDevs.length;i++)       {
             if ((KBDDevs[i] != null) &&
           (KBDDevs[i].type == IS_KBD) &&
           (KBDDevs[i].dcalListener != null) &&
           (KBDDevs[i].isEnabled())        )
         {KBDDevs[i].dcalListener.inputAvailable(InputDataBytes,InputDataLen);continue;}
    }
   } // end while
  }
}


/**
 * Reads single key-position bytes from the LOCK pipe and maps them to lock positions.
 */
public class KEYThread extends Thread
{
  public volatile boolean finKEYAsyncThread = false;

  @Override
  public void run(){
  int i = 0;
  byte[] buffer = new byte[1];
  char keyChar = 'N';
  int recBytes = 0;
  while (!finKEYAsyncThread)
  {
                if (debug) System.out.println("---------> READ Lock from Proxy <---------");
      int ret = pipe_read(buffer,recBytes,buffer.length);
      // -1 is end of stream from the pipe, -2 a read error, as on a closed pipe. The thread then
      // waits one second before reading again.
      if (ret < 0)   {
                     try{Thread.sleep(1000L);}catch(InterruptedException ie){}
                                   continue;
      }
      // A zero byte is skipped. 0x54 maps to 7, and '0'..'5' map to 0..5 plus
      // keylockKeypositionOffset, so '2' with offset 1 gives 3. Any other byte leaves the previous
      // InputDataBytes[0] in place.
      if (buffer[0] != 0x00)  {keyChar = (char) buffer[0];
                   {if (keyChar == 0x54) InputDataBytes[0] = 7;
                      else
                          {switch (keyChar)
                                  {
                                  case  48: InputDataBytes[0] = (byte) (0+keylockKeypositionOffset); break;
                                  case  49: InputDataBytes[0] = (byte) (1+keylockKeypositionOffset); break;
                                  case  50: InputDataBytes[0] = (byte) (2+keylockKeypositionOffset); break;
                                  case  51: InputDataBytes[0] = (byte) (3+keylockKeypositionOffset); break;
                                  case  52: InputDataBytes[0] = (byte) (4+keylockKeypositionOffset); break;
                                  case  53: InputDataBytes[0] = (byte) (5+keylockKeypositionOffset); break;
                              }
                          }// else
                    }
      }
      else
      {
          continue;
      }
      if (debug) System.out.println("---------> new Key="+InputDataBytes[0]);
      IsLOCKInput = true;
      InputDataLen = 1;
      // If a claimed LOCK instance has a listener, the loop stops on it, and the key reaches that
      // listener alone.
      for (i=0;i < KBDDevs.length;i++)       {
           if ((KBDDevs[i] != null) &&
         (IsLOCKInput) &&
         (KBDDevs[i].type == IS_LOCK) &&
         (KBDDevs[i].dcalListener != null) &&
         (KBDDevs[i].isClaimed()))       break;
      }
      if (i < KBDDevs.length)   {
              if (KBDDevs[i].dcalListener != null) KBDDevs[i].dcalListener.inputAvailable(InputDataBytes,InputDataLen);
          }
      else
          {
      // Otherwise the key goes to every enabled LOCK instance that has a listener.
      for (i=0;i < KBDDevs.length;i++)       {
                if ((KBDDevs[i] != null) &&
          (IsLOCKInput) &&
          (KBDDevs[i].type == IS_LOCK) &&
          (KBDDevs[i].dcalListener != null) &&
          (KBDDevs[i].isEnabled())) {KBDDevs[i].dcalListener.inputAvailable(InputDataBytes,InputDataLen);}
        }
      }
      IsLOCKInput = false;
  } // end while
            if (debug) System.out.println("KEYDeviceUSB background has finished ");
  } // run()
}


/**
 * Reads MSR data, parses it and hands it to all enabled MSR instances.
 */
public class MSRThread extends Thread
{
    public volatile boolean finMSRAsyncThread = false;
    
    /**
     * Copied once when the thread is created, so a later change to proxyClearTime does not affect
     * a running thread.
     */
    int deviceClearTime = proxyClearTime;
    
    @Override
    public void run() {
  int recBytes = 0;
  byte[] buffer = new byte[300];

  while(!finMSRAsyncThread) {

                        // clear stale proxy data once before the first read
                        if ( this.deviceClearTime > 0 ) {
                            // Before the first real read only, waits the clear time and discards
                            // whatever the proxy has buffered. A clear time of 0 skips this.
                            try { Thread.sleep( this.deviceClearTime ); } catch (InterruptedException e) {  }
                            int ret = pipe_read( buffer, recBytes, buffer.length );
                            if (debug) System.out.println( "---------> CLEAR " + ret + " byte from MSR Proxy <---------" );
                            recBytes = 0;
                            this.deviceClearTime = 0; // only once
                        }
                    
            if (debug) System.out.println("---------> READ MSR fom Proxy <---------");
            InputDataLen = 0;
      int ret = pipe_read(buffer,recBytes,buffer.length);
            if( debug)System.out.println("Received: " + buffer);
            // 0, end of stream (-1) or a read error (-2) make the thread wait one second before
            // retrying.
            if (ret <= 0) {
              try{Thread.sleep(1000L);}catch(InterruptedException ie){};
            } else {
    byte[] parsedData = null;
    try{
        if( logger.isTraceEnabled()) {
          logger.trace("DCAL_MSR got data: " +  TraceRetailDevice.transformFromByteArray( buffer, 0, ret ) );
        }
        parsedData = MSRUSBDataParser.parseMsrData( buffer, 0, ret, ignoreStartSentinalError, true );
    }catch( Exception e ) {
        logger.debug("DCAL_MSR parsing error occurred: %s", e.getMessage());
        if( logger.isErrorEnabled() ) {
          logger.error( MSRUSBDataParser.exceptionToString(e));
        }
        // Data that fails to parse is logged and dropped, and reading goes on.
        continue;
    }
    if( logger.isTraceEnabled()) {
            logger.trace("DCAL_MSR parsed data: " + TraceRetailDevice.transformFromByteArray(parsedData, 0, parsedData.length));
    }
                for (int i1=0;i1 < KBDDevs.length;i1++) {
                    if ((KBDDevs[i1] != null) &&
                        (KBDDevs[i1].type == IS_MSR) &&
                        (KBDDevs[i1].dcalListener != null) &&
                        (KBDDevs[i1].isEnabled())) {
                        KBDDevs[i1].dcalListener.inputAvailable(parsedData, parsedData.length);
                    }
                }
            }
    
  }
  // After stopping, waits up to 10 x 400 ms = 4 s for each pipe file to disappear, then finishes
  // regardless.
  File f = new File(outFifoName);
  for (int i = 0;((i < 10) && (f.exists())); ++i) {System.out.println(f + " is found - waiting...");
                                                  try {Thread.sleep(400L);} catch (InterruptedException ie) {}                            
                 }
  f = new File(inFifoName);
  for (int i = 0;((i < 10) && (f.exists())); ++i) {System.out.println(f + " is found - waiting...");
                                                  try {Thread.sleep(400L);} catch (InterruptedException ie) {}                            
                 }
  if (debug) System.out.println("KBDDeviceLinuxProxyUSB background has finished ");
  } // run()
}
/**
 * Opens the pipes named by inFifoName and outFifoName after the proxy is started. The read side
 * is retried, with a 400 ms pause before every attempt. The default of 20 repetitions gives up to
 * 20 attempts, about 8 s, before JPOS_E_NOSERVICE. A repetition of 1 or less allows one attempt.
 */
public void checkFifo( int repetition )
    throws JposException
{
  
  int i = repetition;
  while( true)
  {
        try{Thread.sleep(400L);}catch(InterruptedException ie){};
        if (debug) System.out.println("++++++ Try to access pipe");
        // The read side is opened before the write side. On a named pipe, opening for reading
        // waits until the other end is opened for writing.
        try { accessPipeR = new RandomAccessFile(inFifoName,"r"); /** Read from input side of fifo to java */
          if (debug) System.out.println("++++++ accessPipeR: " + accessPipeR + " accessPipeW: " + accessPipeW);
        } catch (FileNotFoundException f) {
            i--;
            if ( i>0 ) {
                continue;
            }
            if (debug) System.out.println("ERROR during opening namedPipe !!!");
            throw new JposException(JposConst.JPOS_E_NOSERVICE,
        "KBDDeviceLinuxProxyUSB" + type + " named Pipe not available");
        }
        // The write side is opened once with no retry. Its failure closes the read side and also
        // ends enable() with JPOS_E_NOSERVICE.
        try { accessPipeW = new RandomAccessFile(outFifoName,"rw");
          if (debug) System.out.println("+++++ accessPipeR: " + accessPipeR + " accessPipeW: " + accessPipeW);
        } catch (FileNotFoundException f) {if (debug) System.out.println("ERROR during opening namedPipe !!!");
             pipe_close();
             throw new JposException(JposConst.JPOS_E_NOSERVICE,
        "KBDDeviceLinuxProxyUSB" + type + " named Pipe not available");}
        break;
  }
}

/** Extracts an int from a String - if not successful, returns the provided default val. */
private static int string2Int( String s, int defaultValue )
{
    // Parses hex after a lowercase "0x" prefix, else decimal. "0x10" gives 16, "25" gives 25, and
    // "abc" gives the default.
    int val = defaultValue;
    if( s != null ) {
  try{
      if( s.startsWith("0x") )
    val = Integer.parseInt( s.substring(2), 16 );
      else
    val = Integer.parseInt( s, 10 );
  } catch( NumberFormatException ex ) {  }
    }
    return val;
}

} // end of KBDDeviceLinuxProxyUSB class
