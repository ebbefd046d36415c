/*
 * Builds and runs operating-system ping, ping6 and traceroute commands, and on Windows can query
 * an ICMP DLL instead, returning each result as Properties with keys such as result, output and
 * command. Loading the class chooses the ping command for the detected OS, loads reply patterns
 * from the shared PingPatternsHandler and pings localhost, switching to the default patterns when
 * the loaded ones do not recognise a reply. The getExecPingProps overloads lead to one method that
 * checks the host, appends it to the command and routes to executeDllPing, executePingCmd or, when
 * the calling thread's workflow flag is set, a ProcessBuilder runner. The DLL and command ping
 * loops repeat until the output matches the OS reply pattern or the retries run out, except on
 * Solaris. Shared state is the singleton's command string, the pattern fields of the
 * PingPatternsHandler instance and a per-thread workflow flag, which must be set before the ping
 * call and is cleared by the first ping that reads it.
 */
package com.calvodex.itom.statuspoll;

import com.calvodex.itom.fw.FileConstants;
import com.calvodex.itom.pinger.Ipv6UtilHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All behaviour is static; the single instance only carries the Windows path prefix, the ping
 * command, the native-ping flag and the per-thread workflow flag.
 */
public class OpManagerPingHandler extends PingPatternsHandler{

    protected static String osname = System.getProperty("os.name");
    /**
     * The test is case-insensitive, while most later branches test osname.startsWith("Windows")
     * case-sensitively.
     */
    protected static boolean isWindows = osname.toLowerCase().startsWith("windows");
    
    private static Logger logger = Logger.getLogger("pollerout");
  
    /**
     * Empty, so Windows commands begin with the bare program name, such as "ping" or "tracert".
     */
    public String windows_DEFAULTPATH = "" ;
    /**
     * This starting value is replaced in the static block, since every OS branch there assigns
     * ping_CMD.
     */
    public String ping_CMD = (windows_DEFAULTPATH + "ping -n 1");
    /**
     * Set once at class load to the inverse of the localhost ping check.
     */
    public boolean doNativePing ;
    /**
     * Default retry count for the overloads that take none; with 0 each loop makes exactly one
     * attempt.
     */
    public static int retriesCount = 0;
    /**
     * True on SunOS or Solaris; the count then goes into the command itself and the retry loops
     * stop after one pass.
     */
    protected static boolean isSolaris = false;
    /**
     * Holds the workflow marker for the current thread only, so concurrent pollers do not see each
     * other's setting.
     */
    private final ThreadLocal<String> wf_ping_threadlocal = new ThreadLocal<String>();
    private static PingPatternsHandler pingPatternsHandler;
    /**
     * This must stay above the static block, because static initialisers run in textual order and
     * the block writes to this instance.
     */
    private static final OpManagerPingHandler OPMANAGERPINGHANDLER = new OpManagerPingHandler();

    /**
     * Reading the properties from the file
     */
   
    static {
        // reset is true when loading the patterns failed and the defaults were already restored;
        // it skips the later fallback that would restore them again.
        boolean reset = false;
        try {
            // The shared pattern instance must be fetched before setParams, which fills the
            // patterns that every later regex in this class reads.
            pingPatternsHandler = PingPatternsHandler.getInstance();
            setParams();
        } catch (Exception ppe) {
            reset = true;
            resetPingPattern();
            logger.log(Level.SEVERE,"Exception thrown while initializing params - ", ppe);
        }
         
        
         
        // When both counts are set, the success count becomes the per-ping request count for the
        // command built below.
        if(pingPatternsHandler.successCount != 0 && pingPatternsHandler.failureCount != 0){
            pingPatternsHandler.count = pingPatternsHandler.successCount;
         }
        
         // Every other OS, Windows included, reaches the last branch and gets the Windows-style
         // command with count, timeout and packet size.
         if ((osname.startsWith("SunOS")) || (osname.startsWith("Solaris"))) {
                OPMANAGERPINGHANDLER.ping_CMD = "/usr/sbin/ping ";
                isSolaris = true;
         } else if ((osname.startsWith("Linux"))) {
               OPMANAGERPINGHANDLER.ping_CMD = getPingCommand();
         } else if ((osname.startsWith("FreeBSD"))) {
                OPMANAGERPINGHANDLER.ping_CMD = "/sbin/ping -c 2 ";
         } else {  // IF OS is Windows
                OPMANAGERPINGHANDLER.ping_CMD = getPingCommandForWindows(pingPatternsHandler.count,pingPatternsHandler.timeout,pingPatternsHandler.packetSize);
         }
        // The host is appended straight after ping_CMD, so the command must end with a space;
        // "ping -n 1 -w 2000" becomes "ping -n 1 -w 2000 ".
        if (!OPMANAGERPINGHANDLER.ping_CMD.endsWith(" ")) {
            OPMANAGERPINGHANDLER.ping_CMD = OPMANAGERPINGHANDLER.ping_CMD + " ";
        }
         
          //Check whether a command ping to the localhost works,
          //if it does not work, native ping is used
                    boolean doPing ;
                    // On Windows a reply is recognised by the configured replyFrom text in the
                    // output; elsewhere the result property of the localhost ping is used.
                    if (isWindows) {
                        Pattern temp = Pattern.compile(pingPatternsHandler.replyFrom+"(.*)", Pattern.MULTILINE);
                        doPing = temp.matcher(getExecPingProps("localhost").getProperty("output")).find();
                    } else {
                        doPing = Boolean.parseBoolean(getExecPingProps("localhost").getProperty("result"));
                    }
                    // This is a second localhost ping, tested against the default matcher; if it
                    // matches, the loaded patterns are replaced by the defaults, which always
                    // returns true.
                    if (!doPing && !reset) {
                        //If the ping fails, go for the default pattern
                        String matcher = isWindows ? DEFAULT_REPLY_FROM : DEFAULT_UNIX_MATCHER;
                        Pattern temp = Pattern.compile(matcher+"(.*)", Pattern.MULTILINE);
                        doPing = temp.matcher(getExecPingProps("localhost").getProperty("output")).find();
                        if(doPing){
                            doPing = resetPingPattern();
                        }
                        boolean doIPPing;
                        if (isWindows) {
                            Pattern temp1 = Pattern.compile(pingPatternsHandler.replyFrom+"(.*)", Pattern.MULTILINE);
                            doIPPing = temp1.matcher(getExecPingProps("127.0.0.1").getProperty("output")).find();
                        } else {
                            doIPPing = Boolean.parseBoolean(getExecPingProps("127.0.0.1").getProperty("result"));
                        }
                        doPing = doPing || doIPPing;
                    }
                 OPMANAGERPINGHANDLER.doNativePing = !doPing;
                                 
    }
      // Calling this only triggers the static initializer
           public static void initialize() {
           }

    /**
     * The instance is created when the class loads, so this only returns the existing singleton.
     */
    public static synchronized OpManagerPingHandler getInstance() {
                    return OPMANAGERPINGHANDLER;
    }

    /**
     * Resets the ping matcher patterns to the default English ones.
     */
    private static boolean resetPingPattern() {
        // Whitespace is stripped from each default label before the regex is built, and matching
        // ignores case; the response-time pattern captures the digits between one punctuation
        // character and "ms".
        if (isWindows) {
            pingPatternsHandler.replyFrom = DEFAULT_REPLY_FROM;
            pingPatternsHandler.bytes = DEFAULT_BYTES;
            pingPatternsHandler.windows_ResponseTimePattern = Pattern.compile(DEFAULT_WIN_RT.replaceAll("\\s+", "")+ "\\p{Punct}(\\d+)ms", Pattern.CASE_INSENSITIVE);
            pingPatternsHandler.windows_PacketLossPattern = Pattern.compile("(\\d+)\\p{Punct}"+ DEFAULT_WIN_PL.replaceAll("\\s+", ""), Pattern.CASE_INSENSITIVE);
            return true;
        } 
            // Non-Windows patterns: packet loss captures digits before a punctuation character and
            // the label, and response time captures a number, a unit word, then the unix matcher
            // text.
            pingPatternsHandler.unix_matcher = DEFAULT_UNIX_MATCHER;
            pingPatternsHandler.unix_PacketLossPattern = Pattern.compile("(\\d+)\\p{Punct}"+ DEFAULT_UNIX_PL.replaceAll("\\s+", ""), Pattern.CASE_INSENSITIVE);
            pingPatternsHandler.unix_ResponseTimePattern= Pattern.compile(DEFAULT_UNIX_RT.replaceAll("\\s+", "")+ "\\p{Punct}(\\d+.?\\d+)(\\w+)" + pingPatternsHandler.unix_matcher.replaceAll("\\s+", ""),Pattern.CASE_INSENSITIVE);
            return true;
        
    }

    /**
     * Pings a host and returns the status of the host as a boolean
     *
     */
    private static boolean execPing(String host, int retries) {
        // A missing result property parses as false.
        Properties p = getExecPingProps(host, retries);
        return (Boolean.parseBoolean(p.getProperty("result")));
    }

     private static Properties getExecPingPropsWithNP(String host, Properties pingProp) {
        // Without pingProp the static retriesCount is used; with it the "retries" value must be
        // present and numeric, or parseInt throws.
        int retries = pingProp != null ? Integer.parseInt(pingProp.getProperty("retries")):retriesCount;
        return getExecPingProps(host, retries);
    }     
     
     
    /**
     * Unlike the other overloads this builds a fresh command from the per-call pingProp values
     * instead of ping_CMD, so the Solaris and FreeBSD command forms are not used here.
     */
    protected static Properties getExecPingProps(String host, Properties pingProp, boolean isIpv6, boolean useDll, Properties prop , boolean isAvailPoll) {
        
            if (!isHostArgument(host)) {
                return unreachableProps(OPMANAGERPINGHANDLER.ping_CMD + host);
            }
            String cmd;
            String numberOfRequests = pingProp.getProperty("numberOfRequests");
            // timeout is in seconds: Windows gets milliseconds, so 2 becomes "-w 2000", while
            // /bin/ping gets "-W" with at least 1, so 0 becomes "-W 1".
            int timeout = Integer.parseInt(pingProp.getProperty("timeout"));
            String packetSize = pingProp.getProperty("packetSize");
            // A blank or missing packetSize leaves the size option out and the system default size
            // applies.
            if (packetSize != null && !packetSize.trim().equals("")) {
            if (isWindows) {
	                        cmd = OPMANAGERPINGHANDLER.windows_DEFAULTPATH + "ping -n " + numberOfRequests + " -w " + (timeout * 1000L) + " -l " + packetSize;
	                    } else {
	                        timeout = Math.max(timeout, 1);
	                        cmd = "/bin/ping -c " + numberOfRequests + " -W " + timeout + " -s " + packetSize;
	                    }
            } else {
	                    if (isWindows) {
	                        cmd = OPMANAGERPINGHANDLER.windows_DEFAULTPATH + "ping -n " + numberOfRequests + " -w " + (timeout * 1000L);
	                    } else {
	                        timeout = Math.max(timeout, 1);
	                        cmd = "/bin/ping -c " + numberOfRequests + " -W " + timeout;
	                    }
            }
             
            cmd += (" " + host);
            // IPv6 never uses the global DLL flag, and the DLL path also needs an availability
            // poll and the DLL to be loaded.
            boolean useDllGlobal = isIpv6?false:useDLLv4Global;
            if( (useDll || useDllGlobal) && isAvailPoll && isAvailMonDllLoaded && !isIpv6  ){
                 // The DLL path takes its retry count from the shared handler, while the command
                 // path reads "retries" from pingProp.
                 return executeDllPing(cmd, pingPatternsHandler.retries , isIpv6,prop);
            } else {
                return executePingCmd(cmd,Integer.parseInt(pingProp.getProperty("retries")),isIpv6,prop,isAvailPoll);
            }
     }

     /**
      * Each shorter overload fills in one default and calls the next; all of them end in the main
      * overload with an empty Properties and isAvailPoll false, so the DLL branch is never taken
      * through them.
      */
     public static Properties getExecPingProps(String host) {
           return getExecPingProps(host, retriesCount);
    }

    public static Properties getExecPingProps(String host, int retries) {
        return getExecPingProps(host, retries, false);
    }
    
    public static Properties getExecPingProps(String host, int retries, boolean isIpv6) {
        return getExecPingProps(host, retries, isIpv6, false);
    }
    
    public static Properties getExecPingProps(String host, int retries, boolean isIpv6, boolean useDll) {
        return getExecPingProps(host, retries, isIpv6, false,new Properties(),false);
    }
    
    /**
     * Builds the command from ping_CMD, which already ends with a space; an invalid host gets the
     * same property keys with result false and no process is started.
     */
    public static Properties getExecPingProps(String host, int retries, boolean isIpv6, boolean useDll, Properties prop , boolean isAvailPoll) {
        
            if (!isHostArgument(host)) {
                return unreachableProps(OPMANAGERPINGHANDLER.ping_CMD + host);
            }
            String cmd;
            // On Solaris the count retries + 1 follows the host, so retries 2 gives
            // "/usr/sbin/ping host 3"; executePingCmd then makes a single pass.
            if ((isSolaris)) {
                cmd = OPMANAGERPINGHANDLER.ping_CMD + host + " " + (retries + 1);
            } else {
                cmd = OPMANAGERPINGHANDLER.ping_CMD + host;
            }
        
            boolean useDllGlobal = isIpv6?false:useDLLv4Global;
            // IPv4 goes to the DLL only when either DLL flag is set and the poll, loaded and
            // availability conditions hold; IPv6 under the same conditions and every other case
            // run the command.
            if( (useDll || useDllGlobal) && isAvailPoll && isAvailMonDllLoaded && !isIpv6 ){
                return executeDllPing(cmd, retries , isIpv6,prop);
           }else if( (useDll || useDllGlobal) && isAvailPoll && isAvailMonDllLoaded && isIpv6 ){
                  //ICMP DLL does not support IPv6, hence disabling it for IPv6 alone
                 return executePingCmd(cmd, retries , isIpv6, prop,isAvailPoll);
           }else
                return executePingCmd(cmd, retries , isIpv6, prop,isAvailPoll);
            
    }

    /**
     * A host is passed to ping/traceroute as a single argument: a host name or an
     * IPv4/IPv6 literal (optionally with a zone index), never an option.
     */
    private static boolean isHostArgument(String host) {
        // A leading '-' would be read as a command option, so it is rejected along with null and
        // empty input.
        if (host == null || host.isEmpty() || host.startsWith("-")) {
            return false;
        }
        for (char c : host.toCharArray()) {
            // Only letters, digits and . - : % _ are allowed, so a host such as "fe80::1%eth0"
            // passes, while "a b" fails because a space would split it into two arguments.
            if (!(Character.isLetterOrDigit(c) || ".-:%_".indexOf(c) != -1)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The keys match a real ping result, so callers read result, output and command the same way.
     */
    private static Properties unreachableProps(String cmd) {
        Properties prop = new Properties();
        prop.put("output", "");
        prop.setProperty("isIPDriverFailure", "no");
        prop.put("result", String.valueOf(false));
        prop.setProperty("command", cmd);
        return prop;
    }

/**
 * Returns {address, count, timeout} as strings for the DLL call; a command with no -n or -w gives
 * count 0 or timeout 0.
 */
public static String[] extractPingArgs(String cmd, Properties prop, boolean isIpv6) throws Exception{
    int pingCount = 0;
    int timeout = 0;
    String ipAddress = "";
    String hostname = "";
    // Reads the Windows-style count and timeout back out of the command; the count takes at most
    // two digits and the timeout all of its digits, so "-w 12000" gives 12000.
    Pattern pingCountPattern = Pattern.compile("-n\\s+(\\d{1,2})");
    Matcher countMatcher = pingCountPattern.matcher(cmd);
    if(countMatcher.find()){
        pingCount = Integer.parseInt(countMatcher.group(1));
    }
    // "-w" followed by something other than digits yields an empty group, and parseInt("") throws,
    // which reaches the caller through the throws clause.
    Pattern timeoutPattern = Pattern.compile("-w\\s+(\\d*)");
    Matcher timeoutMatcher = timeoutPattern.matcher(cmd);
    if(timeoutMatcher.find()){
        timeout = Integer.parseInt(timeoutMatcher.group(1));
    }
    // A non-empty prop wins, and its ipAddress value is used even when that key is absent and the
    // value is null.
    if(prop != null && !prop.isEmpty()){
        ipAddress = prop.getProperty("ipAddress");
    } else if(!isIpv6){
	        Pattern pingIpPattern = Pattern.compile("((25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9][0-9]|[0-9])\\.){3}((25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9][0-9]|[0-9]))");
	        Matcher ipMatcher = pingIpPattern.matcher(cmd);
	        if(ipMatcher.find()){
	            ipAddress = ipMatcher.group();
	        }
	        if(ipAddress == null || ipAddress.isEmpty()){
	            if(cmd.contains("localhost")){
	                ipAddress = "127.0.0.1";
	            } else {
	                // When no literal is found, the last space-separated token is resolved by
	                // name; if the lookup fails the address stays empty.
	                hostname = cmd.substring(cmd.lastIndexOf(" ")+1);
	                try{
	                    InetAddress host = InetAddress.getByName(hostname);
	                    ipAddress = host.getHostAddress();
	                } catch(Exception e){
	                    logger.log(Level.SEVERE,"Exception occurred while trying to get ipaddress - ",e);
	                }
	            }
	        }
        }else{
                // Every token is tested, and the last one that is an IPv6 address wins.
                for(String elem : cmd.split(" ")){
                    Ipv6UtilHandler ipv6Util = new Ipv6UtilHandler();
                    if(ipv6Util.isIpv6Address(elem)){
                        ipAddress = elem;
                    }
                }
         }
     String[] results = new String[3];
     results[0] = ipAddress;
     results[1] = pingCount+"";
     results[2] = timeout+"";
    return results;
}
    
    /**
     * Renders a DLL result as a text line built from the current localized labels, shaped like a
     * Windows ping reply.
     */
    public static String dllToCmdOptConverter(String ipAddress, String status, String packetLoss, String responseTime){
        StringBuilder sb = new StringBuilder();
        boolean state = Boolean.parseBoolean(status);
        if(state){
            sb.append(pingPatternsHandler.replyFrom + ipAddress + pingPatternsHandler.bytes + "=32->");
        }else{
            sb.append( ipAddress + "-> ");
        }
        sb.append(pingPatternsHandler.windows_ResponseTime+"="+responseTime+"ms | "+packetLoss+"%"+pingPatternsHandler.windows_PacketLoss);
       return sb.toString();
   }
    
   /**
    * Only Windows uses the DLL; any other OS, and the workflow case, are handed to a command-based
    * runner.
    */
   private static Properties executeDllPing(String cmd,int retries,boolean isIpv6,Properties pingProp) {  
        if(osname.startsWith("Windows")){
             // The workflow flag is removed before running, so it affects just this one ping on
             // the current thread.
             if("WorkflowPing".equals(getWorkFlowPing())){
                  removeWorkflowThreadLocal();
                  return executePingCmdWithProcBuilder(cmd,retries,isIpv6);                  
             }else {                  
                  Properties prop = new Properties();
                  boolean result = false;
                  int i = 0; 
                  String status = "false"; 
                  String packetLoss = "100";
                  String responseTime = "-1";
                  String[] pingResults;
                // The loop makes up to retries + 1 attempts, so retries 2 allows three DLL calls,
                // and it stops at the first success.
                do {
                    try{
                            // The arguments are parsed again from the command on every attempt.
                            String[] cmdArgs = extractPingArgs(cmd,pingProp,isIpv6);
                            String ipAddress = cmdArgs[0];
                            int pingCount = Integer.parseInt(cmdArgs[1]);
                            int timeout = Integer.parseInt(cmdArgs[2]);
                            pingResults = new AvailDLLClass().icmpPinger(ipAddress,pingCount,timeout,isIpv6,ipV6SrcAddress); //IPV6 Check for the AvailDll
                            // A response that fails validation ends DLL use for this ping, and the
                            // command is run with isAvailPoll false, with retries handled by that
                            // call.
                            if(!dllResponseValidator(cmd,pingResults,timeout)){
                                 logger.log(Level.SEVERE, "Switching to CMD ping for :: {0}", cmd);
                                 return executePingCmd(cmd,retries,isIpv6,pingProp,false);
                           }
                            // The DLL reports three strings: status, packet loss percent and
                            // response time.
                            status = pingResults[0];
                            packetLoss = pingResults[1];
                            responseTime = pingResults[2];                            
                            String dllOutputStr = dllToCmdOptConverter(ipAddress,status,packetLoss,responseTime);
                            prop.put("output", dllOutputStr);
                            prop.setProperty("packetLoss", packetLoss);
                            prop.setProperty("responseTime", responseTime);
                            result = Boolean.parseBoolean(status);
                            prop.setProperty("isIPDriverFailure","no");
                            String[] args = new String[] {cmd,dllOutputStr};
                            logger.log(Level.FINE, ">> ICMP_DLL :  Ping Output for the cmd >> {0} output >> {1}", args);
                    }catch( Exception e){
                        // An exception such as a parse failure counts as a failed attempt, and the
                        // loop continues; if every attempt throws, output is never set and result
                        // stays false.
                        logger.log(Level.SEVERE, "Exception occurred while executing dll ping :: {0}", e);
                    }
                } while (!result && ((++i) <= retries));
                // prop holds the values from the last attempt that succeeded in reading DLL
                // results.
                prop.put("result", String.valueOf(result));
                prop.setProperty("command", cmd);
                return prop;
           }
        }else
               return executePingCmd(cmd,retries,isIpv6,pingProp,false);
    }
   /**
    * Every check runs and logs its own failure, and any one failure makes the result false.
    */
   public static boolean dllResponseValidator(String cmd,String pingResults[],int timeout){
       boolean isValid = true;
       String status = pingResults[0];
       String packetLoss = pingResults[1];
       String responseTime = pingResults[2];
       // Status must be exactly "true" or "false"; any other text, including "TRUE", is invalid.
       if(!( "true".equals(status) || "false".equals(status)) ){
            String[] args = new String[] {status,cmd};
            logger.log(Level.SEVERE, "invalid status output from ICMP DLL :: {0} | for cmd :: {1}", args);
            isValid = false;
       }
       // find() is used and only the final 0 is anchored, so any value containing a digit 1 to 9
       // or ending in 0 passes, for example "0", "50" or "100", while "" fails.
       Pattern packetLossPattern =  Pattern.compile("(100|([1-9][0-9])|[1-9])|0$");
       Matcher packetLossMatcher = packetLossPattern.matcher(packetLoss);
       if(!packetLossMatcher.find()){
            String[] args = new String[] {packetLoss,cmd};
            logger.log(Level.SEVERE, "Invalid packetLoss output from ICMP DLL :: {0} | for cmd :: {1}", args);
            isValid = false;
       }
       // An all-digit time passes. Otherwise it is parsed, so "-1" with timeout 1000 is invalid,
       // and text that is not an integer throws NumberFormatException to the caller.
       Pattern rttPattern =  Pattern.compile("^[0-9]+$");
       Matcher rttMatcher = rttPattern.matcher(responseTime);
       if(!rttMatcher.find()){
            if(timeout > Integer.parseInt(responseTime)){
                    String[] args = new String[] {responseTime,cmd};
                    logger.log(Level.SEVERE, "Invalid responseTime output from ICMP DLL :: {0} | for cmd :: {1}", args);
                    isValid = false;
            }
       }
       return isValid;
   }
       
 /**
  * Runs the command through RunCmd, waiting on its finished flag, and decides success from the
  * output using the current localized patterns for the OS.
  */
 protected static Properties executePingCmd(String cmd, int retries, boolean isIpv6, Properties pingProp,boolean isAvailPoll) {
     // The workflow flag is consumed here as well, sending this one call to the ProcessBuilder
     // runner.
     if("WorkflowPing".equals(getWorkFlowPing())){         
         removeWorkflowThreadLocal();
         return executePingCmdWithProcBuilder(cmd,retries,isIpv6);
     }
        Properties prop = new Properties();
        boolean result = false;
        int i = 0;
         // Each pass starts a new process, and non-Solaris systems make up to retries + 1 passes,
         // stopping at the first reply.
         do {        
             RunCmd runc = new RunCmd(cmd);
                 runc.start();
                   // The finished flag is checked every 100 ms with no upper bound on the wait,
                   // and an interrupted sleep is ignored.
                   do { 
                           //sleep while we wait for the process to finish
                        try { Thread.sleep(100); } catch(Exception e){}
                            } while (! runc.finished );
                 // output is overwritten on each pass, so the last attempt's text is returned.
                 prop.put("output", runc.stdout.toString());
                 String reply = runc.stdout.toString();
                 prop.setProperty("isIPDriverFailure","no");
                 // isIPDriverFailure is set back to "no" on each pass, but an isIPDriverFailureMsg
                 // or ttlExpired set by an earlier pass stays in prop.
                 if(reply != null && reply.contains("Unable to contact IP driver. General failure.")){
                     prop.setProperty("isIPDriverFailure","yes");
                     prop.setProperty("isIPDriverFailureMsg", reply);
                 }
                 String[] args = new String[] {cmd,runc.stdout.toString()};
                 logger.log(Level.FINE, ">> Ping Output for the cmd << {0} \n {1}", args);
                 if (osname.startsWith("Windows")) {
                    	// IPv4 replies on Windows must show replyFrom, the bytes label and
                    	// "=digits", while IPv6 replies only need replyFrom.
                    	Pattern p = isIpv6?Pattern.compile(pingPatternsHandler.replyFrom+"(.*)", Pattern.MULTILINE)
                            : Pattern.compile(pingPatternsHandler.replyFrom+"(.*)"+pingPatternsHandler.bytes+"(.*)=(\\d)+", Pattern.MULTILINE);
                    if(p.matcher(reply).find()){
                        result = true;
                    }else{
                        // A TTL-expired reply is flagged through the ttlExpired property but still
                        // counts as a failure.
                        if(pingPatternsHandler.ttlExpiredString != null){
                            p = Pattern.compile(pingPatternsHandler.replyFrom+"(.*)"+pingPatternsHandler.ttlExpiredString, Pattern.MULTILINE);
                            if(p.matcher(reply).find()){
                                prop.setProperty("ttlExpired", "true");
                            }
                        }
                    }
                } else if (osname.startsWith("Linux") || osname.startsWith("FreeBSD")) {
                     // Linux and FreeBSD succeed when the output contains the unix matcher text,
                     // whatever the exit code.
                     Pattern p = Pattern.compile(pingPatternsHandler.unix_matcher+"(.*)", Pattern.MULTILINE);
                    if(p.matcher(reply).find()){
                        result = true;
                    }
                } else {
                    //mostly solaris
                    if(runc.result && runc.exitValue == 0){
                        result = true;
                    }
                }
        } while (!isSolaris && !result && ((++i) <= retries));
        prop.put("result", String.valueOf(result));
        prop.setProperty("command", cmd);
        return prop;
    }
    
    /**
     * Uses retries as given with ping_CMD, going through the non-DLL command path.
     */
    public static boolean ping(String host, int retries) {
        return execPing(host,retries);
     }
    
    
    
   /**
    * Goes through ping_CMD with the handler's retry count and isIpv6 true, which changes only the
    * Windows reply test, and uses no DLL.
    */
   public static Properties nativePing6(String host) throws Exception {
       return getExecPingProps(host,pingPatternsHandler.retries,true);
   }
   
    
     /**
      * Dispatches on isWindows to the Windows or the /bin/ping form with the handler's count,
      * timeout and size.
      */
     protected static String getPingCommand() {
        if (isWindows) {
            return getPingCommandForWindows(pingPatternsHandler.count,pingPatternsHandler.timeout,pingPatternsHandler.packetSize);
        } else {
            return getPingCommandForLinux(pingPatternsHandler.count,pingPatternsHandler.timeout,pingPatternsHandler.packetSize);
        }
    }
           
          /**
           * Count 1, timeout 2 and size "32" give "ping -n 1 -w 2000 -l 32"; a timeout of 0 or
           * less leaves out -w so the system default applies.
           */
          protected static  String getPingCommandForWindows(int _count, int _timeout, String packetSize) {
                String cmd = OPMANAGERPINGHANDLER.windows_DEFAULTPATH + "ping -n " + _count;
                if (_timeout > 0) {
                    cmd += " -w " + (_timeout * 1000L);
                }
                if (packetSize != null) {
                    cmd += " -l " + packetSize;
                }
                return cmd;
            }
          private static final String getPingCommandForLinux(int _count, int _timeout, String packetSize) {
                String cmd ="/bin/ping -c " + _count + " -W ";        
                // /bin/ping always gets -W, raised to at least 1, so count 2 and timeout 0 give
                // "/bin/ping -c 2 -W 1".
                if(_timeout < 1) {
                    _timeout =1;
                }
                cmd+=_timeout;
                if (packetSize != null) {
                    cmd += " -s " + packetSize;
                }
                return cmd;
            }  
       /**
        * Returns raw command output for display, or the message key when the host is rejected;
        * runs once with no retries and the default 60-second limit.
        */
       public static String getPingResultFromSnapShotPage(String host) {
            String output = "";
            if (!isHostArgument(host)) {
                return "webclient.discovery.ping.failed";
            }
            try {  
                String cmd = getCommand(host);        	
                // The command is split on single spaces, which works because isHostArgument allows
                // no spaces in the host; executeCommand handles its own exceptions and returns
                // what it read.
                output  = executeCommand(commandList(cmd.split(" ")),null,false);
            }catch(Exception ex){
                logger.log(Level.SEVERE, "Exception occurred in getPingResultFromSnapShotPage for host - {0} ", host);
                output = "webclient.discovery.ping.failed";
            }
            return output;
      }
    
    
    /**
     * Same command as the main getExecPingProps overload, using retriesCount for the Solaris
     * count.
     */
    public static String getCommand(String host) {
                if ((isSolaris)) {
                    return OPMANAGERPINGHANDLER.ping_CMD + host + " " + (retriesCount + 1);
                } else {
                    return OPMANAGERPINGHANDLER.ping_CMD + host;
                }
        }
    
     
         /**
          * Reads the merged stdout and stderr of the process one character at a time; timeout is
          * in seconds as a string, null keeps 60, and a non-numeric value goes to the catch and
          * returns "".
          */
         protected static String executeCommand( List<String> cmd, String timeout,boolean isWorkflowPing) {
                int TIMEOUT = 60;
                StringBuffer sb = new StringBuffer();
                ProcessBuilder pb = new ProcessBuilder(cmd);
                pb.redirectErrorStream(true);
                Process process = null;
                InputStreamReader reader = null;
                try {
                    if (timeout != null) {
                        TIMEOUT = Integer.parseInt(timeout);
                    }

                    process = pb.start();
                    Date startTime = new Date();
                    Date currentTime;
                    reader = new InputStreamReader(process.getInputStream());
                    // The first read blocks until the process writes or closes its output, so the
                    // time limit is only checked after the first character.
                    int ch = reader.read();
                    if (ch != -1) {
                        sb.append((char) ch);
                    }
                    // While no input is ready, an exited process ends the loop; a running one
                    // throws IllegalThreadStateException, which leads to a 100 ms sleep and a
                    // deadline check.
                    while (ch != -1) {
                        if (reader.ready()) {
                            ch = reader.read();
                            sb.append((char) ch);
                        } else {
                            try {
                                process.exitValue();
                                break;
                            } catch (java.lang.IllegalThreadStateException itse) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                }

                                currentTime = new Date();
                                // TIMEOUT is in seconds; past it the process is destroyed and the
                                // message key is returned, which has no places for the timeout and
                                // the output so far.
                                if (currentTime.getTime() > (startTime.getTime() + (TIMEOUT * 1000))) {
                                    process.destroy();
                                    return MessageFormat.format("webclient.discovery.trace.execmd", TIMEOUT, sb);
                                }
                            }
                        }
                    }
                    // For a workflow ping on an OS other than Windows, Linux or FreeBSD, a zero
                    // exit is signalled by a prefix on the output that
                    // executePingCmdWithProcBuilder looks for and strips.
                    if(isWorkflowPing && !osname.startsWith("Windows") &&  !osname.startsWith("Linux") &&  !osname.startsWith("FreeBSD") && process.exitValue()==0){
                        return "SucessfullTermination_"+sb.toString();
                    }
                } catch (Exception e) {
                    // After a failure the process is destroyed and the output read so far is still
                    // returned.
                    logger.log(Level.SEVERE, "Exception while executing the command " + cmd + " - ", e);
                    if (process != null) {
                        process.destroy();
                    }
                } finally {
                    try {
                        if (reader != null) {
                            reader.close();
                        }
                    } catch (IOException e1) {

                    }
                }
                return sb.toString();
        }  
     /**
      * Copies the tokens in order into a new list for ProcessBuilder.
      */
     protected static List commandList(String[] command) {
        List<String> cmdList = new ArrayList<String>();
        for (String commandPart : command) {
            cmdList.add(commandPart);
        }
        return cmdList;
    }
    
    /**
     * Same success rules and retry loop as executePingCmd, but run through executeCommand with the
     * workflow flag, so the other-OS case depends on the exit marker.
     */
    private static Properties executePingCmdWithProcBuilder(String cmd, int retries, boolean isIpv6) {
        logger.log(Level.INFO, ">> Ping Output from executePingCmdWithProcBuilder for Workflow ping :: << {0}", cmd);
        Properties prop = new Properties();
        boolean result = false;
        String reply = "";
        int i = 0; 
        do{
            // executeCommand always returns a string, an empty one after a failure, so reply is
            // never null here.
            reply = executeCommand(commandList(cmd.split(" ")),null,true);
            prop.put("output", reply);
            prop.setProperty("isIPDriverFailure","no");
            if(reply != null && reply.contains("Unable to contact IP driver. General failure.")){
                    prop.setProperty("isIPDriverFailure","yes");
            }
            String[] args = new String[] {cmd,reply};
            
         logger.log(Level.INFO, ">> Ping Output for the cmd << {0} \n {1}", args);
         if (osname.startsWith("Windows")) {
          Pattern p = isIpv6?Pattern.compile(pingPatternsHandler.replyFrom+"(.*)", Pattern.MULTILINE)
               : Pattern.compile(pingPatternsHandler.replyFrom+"(.*)"+pingPatternsHandler.bytes+"(.*)=(\\d)+", Pattern.MULTILINE);
            if(p.matcher(reply).find()){
                result = true;
            }else{
                if(pingPatternsHandler.ttlExpiredString != null){
                    p = Pattern.compile(pingPatternsHandler.replyFrom+"(.*)"+pingPatternsHandler.ttlExpiredString, Pattern.MULTILINE);
                    if(p.matcher(reply).find()){
                        prop.setProperty("ttlExpired", "true");
                    }
                }
            }
        } else if (osname.startsWith("Linux") || osname.startsWith("FreeBSD")) {
             Pattern p = Pattern.compile(pingPatternsHandler.unix_matcher+"(.*)", Pattern.MULTILINE);
            if(p.matcher(reply).find()){
                result = true;
            }
        } else {
            // Only this branch can see the marker; it is removed before output is stored.
            if(reply.startsWith("SucessfullTermination_")){
                result = true;
                reply =reply.replaceAll("SucessfullTermination_","");
                prop.put("output", reply);
            }                    
        }
    }while(!isSolaris && !result && ((++i) <= retries));
    // With no match after every pass, result is "false" and output holds the last reply.
    prop.put("result", String.valueOf(result));
    prop.setProperty("command", cmd);        
    return prop;
 }
    

    


  /**
     * Pings a host for IPv6 format.
     */
    protected static Properties execPing6(String host) {
        //This is being used as a ping6
        if (!isHostArgument(host)) {
            // A rejected host gets output and result but no command key, unlike unreachableProps.
            Properties props = new Properties();
            props.put("output", "");
            props.put("result", String.valueOf(false));
            return props;
        }
        // isIpv6 comes from the host text, so a host name gives false, and executeCommand's
        // Windows test then also requires "bytes=".
        Ipv6UtilHandler ipv6Util = new Ipv6UtilHandler();
        boolean isIpv6 = ipv6Util.isIpv6Address(host);
            String cmd;
            if ((osname.startsWith("SunOS")) || (osname.startsWith("Solaris"))) {
                // Solaris appends retriesCount itself here, not retriesCount + 1 as getCommand
                // does.
                cmd = "/usr/sbin/ping " + host + " " + retriesCount;
            } else if ((osname.startsWith("Linux"))) {
               Properties returnProps=null;
                 // A link-local address is tried once per interface name, each with its own -I
                 // option, and the first success stops the loop.
                 if (ipv6Util.isLinkLocalAddress(host)) {
                //ping6 for link local address, need to ping every interface
                cmd = "/bin/ping6 -c 1 -W 1 -I ";
                List intfNames = ipv6Util.getInterfaceNames();
                for (int i = 0; i < intfNames.size(); i++) {
                    String intfCmd = cmd + intfNames.get(i) + " " + host;
                    returnProps = executeCommand(intfCmd, isIpv6);
                    if ("true".equals(returnProps.getProperty("result"))) {
                        //if successful, break
                        break;
                    }
                }
                // Returns the last interface's result, or null when there are no interface names.
                return returnProps;
            }else{
                   cmd = "/bin/ping6 -c 1 -W 1 " + host;
                }
            } else {  // IF OS is Window
                // FreeBSD and every OS other than Solaris and Linux reach this Windows-style
                // single ping.
                cmd = OPMANAGERPINGHANDLER.windows_DEFAULTPATH + "ping -n 1 " + host;
            }
            return executeCommand(cmd, isIpv6);
        }

    private static Properties executeCommand(String cmd) {
        return executeCommand(cmd, false);
    }

    /**
     * This makes use of Runcmd to execute a ping command.
     */
    private static Properties executeCommand(String cmd, boolean isIpv6) {
        // Runs the command once with no retries; the default reply texts are used, not the loaded
        // patterns.
        Properties props = new Properties();
        RunCmd runc = new RunCmd(cmd);
        runc.start();
        do { //sleep while we wait for the process to finish
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        } while (!runc.finished);
        // stderr is read only to log why the output came out empty.
        String reply = runc.stdout.toString();
        props.put("output", reply);
        try {
            if (reply == null || "".equals(reply)) {
                String[] args = new String[] {cmd,runc.stderr.toString()};
                logger.log(Level.INFO, "Output is Empty for the ping command - {0} , error -- {1}", args);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while trying to print error reply - ", ex);
        }
        // Result starts false and stays false unless RunCmd reports a result and the exit value is
        // 0.
        props.put("result", String.valueOf(false));
        if (!runc.result || runc.exitValue != 0) {
            return props;
        }
       
        // Windows 2003 and any Windows IPv6 ping need only the default reply text; other Windows
        // versions also need "bytes=" in the output.
        if (osname.equalsIgnoreCase("Windows 2003") || (osname.startsWith("Windows") && isIpv6)) {
            if (reply.indexOf(DEFAULT_REPLY_FROM) != -1) {
                props.put("result", String.valueOf(true));
            }
        } else if (osname.startsWith("Windows")) {
            if (reply.indexOf(DEFAULT_REPLY_FROM) != -1  &&  reply.indexOf("bytes=") != -1 ) {
                props.put("result", String.valueOf(true));
            }
        } else if (osname.startsWith("Linux")) {
            // Linux needs the default unix matcher text as well as the zero exit.
            if (reply.indexOf(DEFAULT_UNIX_MATCHER) != -1) {
                props.put("result", String.valueOf(true));
            }
        } else {  // other systems: a zero exit value means success
            props.put("result", String.valueOf(true));
        }
        return props;
    }     
   /**
    * The caller sets this on its own thread before the ping; the ping methods remove it only when
    * it equals "WorkflowPing".
    */
   protected static void setWorkFlowPing(String workFlowPing){
       OPMANAGERPINGHANDLER.wf_ping_threadlocal.set(workFlowPing);
   }
   private static String getWorkFlowPing(){
        return OPMANAGERPINGHANDLER.wf_ping_threadlocal.get();
   }
   private static void removeWorkflowThreadLocal(){
       OPMANAGERPINGHANDLER.wf_ping_threadlocal.remove();
   }
   
     /**
      * Returns the command and either output or an error key: invalidHost for a rejected host or
      * non-numeric maxhops, invalidPath for a rejected command path.
      */
     public static Properties traceRoute(String host, String maxhops, String timeout) {
                Properties toRet = new Properties();
                // maxhops, when given, must be digits only, because it is placed into the command and
                // split on spaces; without it the command's own hop limit applies.
                if (!isHostArgument(host) || (maxhops != null && !maxhops.matches("\\d+"))) {
                    toRet.setProperty("error", "invalidHost");
                    return toRet;
                }
                String command = getTraceCmd(host, maxhops);
                // The split works because the host and maxhops are checked to contain no spaces.
                String[] cmdArray = command.split(" ");
    			List<String> cmdList = commandList(cmdArray);
    			toRet.setProperty("command", command);
                if (!isWindows) {
              	// opmHome is FileConstants.rootDir with its last seven characters removed; on
              	// non-Windows systems a command starting with that prefix is not run.
              	String opmHome = FileConstants.rootDir.substring(0,FileConstants.rootDir.length()-7);
              	// This mainly concerns Linux, where the program name comes from the configurable
              	// unix_traceRoute value; the other branches use fixed names.
              	if(command.startsWith(opmHome)){
            	 	toRet.setProperty("error", "invalidPath");
                	} 	else {
    						// A non-numeric timeout string makes executeCommand return "", and
    						// hitting the time limit returns the message key instead of the trace.
    						toRet.setProperty("output", executeCommand(cmdList,timeout));
    					}
                    return toRet;
                }
                toRet.setProperty("output", executeCommand(cmdList,timeout));
                return toRet;
    }
     /**
      * The OS is matched with indexOf, so the name only has to contain the text; FreeBSD and
      * unknown systems ignore maxhops.
      */
     private static String getTraceCmd(String hostInAction, String maxhops) {
                String TRACE_RT_CMD = OPMANAGERPINGHANDLER.windows_DEFAULTPATH + "tracert";
                String cmd;
                if (osname.indexOf("Linux") != -1 ) {
                    String root = pingPatternsHandler.unix_traceRoute;
                    cmd = root+(maxhops != null ? " -m "+maxhops : "")+" "+hostInAction;
                } else if (osname.indexOf("FreeBSD") != -1 ) {
                    TRACE_RT_CMD = "/sbin/traceroute -c 1";
                    cmd = TRACE_RT_CMD + " " + hostInAction;
                }
                else if (osname.indexOf("Windows") != -1 ) {
                     cmd = OPMANAGERPINGHANDLER.windows_DEFAULTPATH + "tracert"+(maxhops != null ? " -h "+maxhops : "")+" "+hostInAction;
                } else if (osname.indexOf("SunOS") != -1) {
                    cmd = "/usr/sbin/traceroute"+(maxhops != null ? " -m "+maxhops : "")+" "+hostInAction;
                }  else {
                    // An unrecognised OS gets the bare "tracert host" command.
                    cmd = TRACE_RT_CMD + " " + hostInAction;
                }
                
               return cmd;
      }

      /**
       * Passes isWorkflowPing false, so the success marker is never added to the output.
       */
      private static String executeCommand( List<String> cmd, String timeout) {
            return executeCommand(cmd,timeout,false);
      }
}
