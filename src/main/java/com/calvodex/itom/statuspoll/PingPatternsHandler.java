/*
 * Holds the ping settings and the patterns for reading ping output in one shared instance, which
 * setParams fills. setParams takes its values from the local ping properties file read as text or,
 * on a remote poller, from PropertiesHandler, then runs the common, Windows and Unix setters in
 * that order. A missing required key stops it with PingPatternException. On Windows, setWinPath
 * runs a test ping to choose the ping directory and set isPing. Because the class extends
 * AvailDLLClass, initialising it also runs that class's library loading.
 */
package com.calvodex.itom.statuspoll;

import com.calvodex.itom.fw.FileConstants;
import com.calvodex.itom.fw.PropertiesHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Reads the ping settings and text patterns from the ping properties and builds
 * the patterns used to match response time and packet loss in ping output.
 */
public class PingPatternsHandler extends AvailDLLClass implements DefaultPingPatterns{
	public static final String ICMPDLLPROTOCOL = "ICMP_DLL";
	public static String ipV6SrcAddress = ":: 1";
	/**
	 * Packets per ping; setParams replaces it, clamped to 1..4 and raised from 1 to 2 off Windows.
	 */
	public int count = 4;
	public int successCount = 0 ;
	public int failureCount = 0;
	public static final int RETRY_PACKETCOUNT = 4;

	public int timeout = 0;
	public int retries = 0;
	protected String windows_ResponseTime="";
	protected String windows_PacketLoss="";
	/**
	 * Kept as text; null when unset or blank, otherwise 1..500 after checkIfProperValue.
	 */
	public String packetSize = null;
	protected static String pingPropsTable = "PingSettings";
	
	/**
	 * Read from PropertiesHandler in both local and remote mode, defaulting to true for IPv4 and
	 * false for IPv6.
	 */
	public static boolean useDLLv4Global=false;
	public static boolean useDLLv6Global=false;
	
	public String replyFrom ;
	public String bytes;
	public String unix_matcher;
	public String ttlExpiredString=null;
	public Pattern windows_PacketLossPattern;
	public Pattern windows_ResponseTimePattern;
	public Pattern unix_PacketLossPattern;
	public Pattern unix_ResponseTimePattern;
	private String unix_ResponseTime;
	private String unix_PacketLoss;
	//default traceroute path.
    public String unix_traceRoute = "/usr/sbin/traceroute";
	/**
	 * Text flag, "true" or "false", finally set by setWinPath from the result of a test ping.
	 */
	public String isPing = "true";
	private static Logger logger = Logger.getLogger("pollerout");
	private static PingPatternsHandler pingPatternsHandler = null;
	
	/**
	 * Lazily created without locking; getInstance must run before setParams, since every setter
	 * writes through this field.
	 */
	public static PingPatternsHandler getInstance() {
		if (pingPatternsHandler == null) {
			pingPatternsHandler = new PingPatternsHandler();
		}
		return pingPatternsHandler;
	}
	
	/**
	 * Order matters: checkIfProperValue runs inside setCommonParams, so the later change of count
	 * from 1 to 2 on non-Windows systems is not clamped again.
	 */
	public static void setParams() throws PingPatternException {
		// On a remote poller the file is not read and every value comes from PropertiesHandler.
		String text = PropertiesHandler.isRemotePoller? "" : getPingPropertyAsText();
		setCommonParams(text);
		setWinParams(text);
		setUnixParams(text);
	}
	
	/**
	 * Reads the ping properties file, skipping blank lines and lines starting with '#'.
	 * @return the remaining lines, each ended by the line separator
	 * @throws PingPatternException if the file cannot be read
	 */
	private static String getPingPropertyAsText() throws PingPatternException {
		String toRet = "";
		InputStream is =null;
		try {
			String filePath = FileConstants.OPM_PING_PROPERTIES;
			is = new FileInputStream(filePath);
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			StringBuilder text = new StringBuilder();
			String NL = System.getProperty("line.separator");
			String line = null;
			while ((line = br.readLine()) != null) {
				// The '#' test is on the untrimmed line, so a comment indented with spaces is
				// kept; whitespace-only lines are dropped.
				if (!line.trim().equals("") && !line.startsWith("#")) {
					text.append(line + NL);
				}
			}
			toRet = text.toString();
		} catch(IOException io){
			throw new PingPatternException(io.getMessage(), io);
		}
		finally {
			// Close errors are ignored, so only a read failure reaches the caller.
			try {
				if(is!=null) {
					is.close();
				}
			} catch (IOException e) {}
		}
		return toRet;
	}
	
	private static void setCommonParams(String text) {
		// packetSize has no default and stays null when the key is absent.
		pingPatternsHandler.packetSize= PropertiesHandler.isRemotePoller?PropertiesHandler.getInstance().getProperty("packetSize"):getValue(text, "packetSize", null);
		try {
			// Remote defaults differ from local ones: successCount 1 against 0 and failureCount 2
			// against 0.
			pingPatternsHandler.count = Integer.parseInt(PropertiesHandler.isRemotePoller?PropertiesHandler.getInstance().getProperty("count","1"):getValue(text, "count", "1"));
			pingPatternsHandler.successCount=Integer.parseInt(PropertiesHandler.isRemotePoller?PropertiesHandler.getInstance().getProperty("successCount","1"):getValue(text, "successCount", "0"));
			pingPatternsHandler.failureCount=Integer.parseInt(PropertiesHandler.isRemotePoller?PropertiesHandler.getInstance().getProperty("failureCount","2"):getValue(text, "failureCount", "0"));
			pingPatternsHandler.timeout = Integer.parseInt(PropertiesHandler.isRemotePoller?PropertiesHandler.getInstance().getProperty("timeout","1"):getValue(text,"timeout", "1"));
			pingPatternsHandler.retries =Integer.parseInt(PropertiesHandler.isRemotePoller?PropertiesHandler.getInstance().getProperty("retries","0"):getValue(text, "retries", "0"));
		} catch (NumberFormatException nfe) {
				// Parsing stops at the first bad number, so that field and the ones after it keep
				// their earlier values.
				logger.log(Level.SEVERE, "Exception occurred while setting common params - ",nfe);
		}
		// Clamping runs whether or not parsing failed.
		checkIfProperValue();
		Object[] args = {pingPatternsHandler.count,pingPatternsHandler.timeout,pingPatternsHandler.retries};
		logger.log(Level.SEVERE, "PingPatternHandler :: packet count :: {0} timeout :: {1}  retries :: {2}", args);
	}
	
	/**
	 * Returns the supplied default when the key is absent or not a valid regex, instead of
	 * throwing.
	 */
	private static String getValue(String text,String name, String toRet) {
		try {
			toRet = getMatchString(text, name);
		} catch (PingPatternException e) {
			//just catches and gives default value.
		}
		return toRet;
	}
	private static void setWinParams(String text) throws PingPatternException {
		// ReplyFrom, bytes and both Windows texts are required locally; a missing key throws and
		// leaves the Unix settings unset.
		pingPatternsHandler.replyFrom = PropertiesHandler.isRemotePoller?PropertiesHandler.getInstance().getProperty("ReplyFrom"):getMatchString(text, "ReplyFrom");
		pingPatternsHandler.bytes = PropertiesHandler.isRemotePoller?PropertiesHandler.getInstance().getProperty("bytes"):getMatchString(text, "bytes");
		try {
			// The TTL-expired text is optional; if it is absent the field stays null.
			pingPatternsHandler.ttlExpiredString = PropertiesHandler.isRemotePoller?PropertiesHandler.getInstance().getProperty("Windows_ttlExpired"):getMatchString(text, "Windows_ttlExpired");
		} catch (PingPatternException e) {
		   pingPatternsHandler.ttlExpiredString=null;
		}
		
		pingPatternsHandler.windows_ResponseTime = PropertiesHandler.isRemotePoller?PropertiesHandler.getInstance().getProperty("Windows_ResponseTime"):getMatchString(text, "Windows_ResponseTime");
		pingPatternsHandler.windows_PacketLoss = PropertiesHandler.isRemotePoller?PropertiesHandler.getInstance().getProperty("Windows_PacketLoss"):getMatchString(text, "Windows_PacketLoss");
		// Example: a response-time text of Average captures 12 from Average=12ms; exactly one
		// punctuation character must sit between text and digits.
		pingPatternsHandler.windows_ResponseTimePattern = Pattern.compile(pingPatternsHandler.windows_ResponseTime + "\\p{Punct}(\\d+)ms", Pattern.CASE_INSENSITIVE);
		// Digits, one punctuation character, then the loss text; with the text " loss" it captures
		// 25 from "25% loss".
		pingPatternsHandler.windows_PacketLossPattern = Pattern.compile("(\\d+)\\p{Punct}" + pingPatternsHandler.windows_PacketLoss, Pattern.CASE_INSENSITIVE);
		useDLLv4Global = Boolean.parseBoolean(PropertiesHandler.getInstance().getProperty("useDLLv4Global", "true"));
		useDLLv6Global = Boolean.parseBoolean(PropertiesHandler.getInstance().getProperty("useDLLv6Global", "false"));	
		String language = System.getProperty("LOCALE_LANGUAGE");
		// For the sp locale the punctuation before the loss text must be a percent sign.
		if(language != null && "sp".equalsIgnoreCase(language)) {
			pingPatternsHandler.windows_PacketLossPattern = Pattern.compile("(\\d+)%" + pingPatternsHandler.windows_PacketLoss, Pattern.CASE_INSENSITIVE);
		}
		
		// Uses OpManagerPingHandler.osname, not the os.name property read in setUnixParams.
		if(OpManagerPingHandler.osname.toLowerCase().startsWith("windows")) {
			setWinPath();
		}
		
	}
	private static void setUnixParams(String text) throws PingPatternException {
		boolean windows = System.getProperty("os.name").toLowerCase().startsWith("windows");
		if(!windows) {
			
			// Runs after clamping, so a configured 1 becomes 2 here while other values pass
			// unchanged.
			pingPatternsHandler.successCount = pingPatternsHandler.successCount == 1 ? 2 : pingPatternsHandler.successCount;
			pingPatternsHandler.count = pingPatternsHandler.count == 1 ? 2 : pingPatternsHandler.count;
		}
		
		pingPatternsHandler.unix_matcher=PropertiesHandler.isRemotePoller?PropertiesHandler.getInstance().getProperty("Unix_Matcher"):getMatchString(text, "Unix_Matcher");
		// The ternary applies replaceAll only to the local value, so whitespace is stripped from
		// file values but not from remote ones.
		pingPatternsHandler.unix_ResponseTime=PropertiesHandler.isRemotePoller?PropertiesHandler.getInstance().getProperty("Unix_ResponseTime"):getMatchString(text, "Unix_ResponseTime").replaceAll("\\s+", "");
		pingPatternsHandler.unix_PacketLoss=PropertiesHandler.isRemotePoller?PropertiesHandler.getInstance().getProperty("Unix_PacketLoss"):getMatchString(text, "Unix_PacketLoss").replaceAll("\\s+", "");
		pingPatternsHandler.unix_PacketLossPattern = Pattern.compile("(\\d+)\\p{Punct}" + pingPatternsHandler.unix_PacketLoss, Pattern.CASE_INSENSITIVE);
		if(System.getProperty("os.name").toLowerCase().startsWith("mac")){
			// Example: captures 12.3 and ms from time=12.3ms; the unescaped dot matches any single
			// character, and at least two digits are needed.
			pingPatternsHandler.unix_ResponseTimePattern = Pattern.compile(pingPatternsHandler.unix_ResponseTime+"=(\\d+.?\\d+)(\\w+)",Pattern.CASE_INSENSITIVE);
		}else{
			// The whitespace-free matcher text must follow the unit directly.
			pingPatternsHandler.unix_ResponseTimePattern = Pattern.compile(pingPatternsHandler.unix_ResponseTime + "\\p{Punct}(\\d+.?\\d+)(\\w+)" + pingPatternsHandler.unix_matcher.replaceAll("\\s+", ""), Pattern.CASE_INSENSITIVE);
		}
		//For traceRoute
		String tracertPath=PropertiesHandler.isRemotePoller?PropertiesHandler.getInstance().getProperty("tracertPath"):getValue(text, "tracertPath", null);
		// A blank or missing path keeps the default traceroute path.
		if(tracertPath!=null && ! "".equals(tracertPath.trim())){
			pingPatternsHandler.unix_traceRoute = tracertPath;
		}
	}
	private static String getMatchString(final String output,
			final String match) throws PingPatternException {
		final String NL = System.getProperty("line.separator");
		try {
			// The key is used as a regex and is not anchored, so it matches wherever key= first
			// appears; '.' stops at the line end, so the value is the rest of that line, trailing
			// spaces included.
			final Pattern pt = Pattern.compile(match + "=(.*)" + NL + "*",
					Pattern.MULTILINE);
			final Matcher mt = pt.matcher(output);
			if (mt.find()) {
				return mt.group(1);
			} else {
				// Raised for an absent key; getValue turns this into its default.
				throw new PingPatternException("No matcher property for " + match
						+ " in Conf\\Ping.properties");
			}
		} catch (PatternSyntaxException pex) {
			throw new PingPatternException(pex.getMessage(), pex);
		}
	}
	
	private static void checkIfProperValue(){
		try{
			
			// Examples: count 0 becomes 1 and 9 becomes 4; a negative successCount or failureCount
			// becomes 1, not 0; retries stay in 0..4 and timeout in 1..20.
			pingPatternsHandler.count = pingPatternsHandler.count<1 ? 1 : Math.min(pingPatternsHandler.count, 4);
			pingPatternsHandler.successCount = pingPatternsHandler.successCount < 0 ? 1 : Math.min(pingPatternsHandler.successCount, 4);
			pingPatternsHandler.failureCount = pingPatternsHandler.failureCount < 0 ? 1 : Math.min(pingPatternsHandler.failureCount, 4);
			pingPatternsHandler.retries = pingPatternsHandler.retries<0 ? 0 : Math.min(pingPatternsHandler.retries, 4);
			pingPatternsHandler.timeout = pingPatternsHandler.timeout<1 ? 1 : Math.min(pingPatternsHandler.timeout, 20);
			// packetSize 0 becomes "1" and 800 becomes "500"; a non-numeric value throws
			// NumberFormatException, caught below, so the text is left as it was.
			pingPatternsHandler.packetSize = (pingPatternsHandler.packetSize != null && !"".equals(pingPatternsHandler.packetSize.trim()))? ((Integer.parseInt(pingPatternsHandler.packetSize)<1 ? "1" :(Integer.parseInt(pingPatternsHandler.packetSize)>500?"500":pingPatternsHandler.packetSize))):null;
			
			
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Exception occurred while checking proper value for ping props - ",e);
		}
		Object[] args = {pingPatternsHandler.count,pingPatternsHandler.successCount,pingPatternsHandler.failureCount,pingPatternsHandler.retries,pingPatternsHandler.timeout};
		logger.log(Level.SEVERE, "checkIfProperValue() end count --- {0}, successCount --- {1}, failureCount --- {2}, retries --- {3}, timeout --- {4}",args);
	}
	
	public static void setWinPath(){
		// Built from the SystemRoot environment variable: the System32 directory with a trailing
		// separator.
		String winpath=System.getenv("SystemRoot")+File.separator+"System32"+File.separator;
		boolean fileExists=new File(winpath+"PING.exe").exists();
		// A missing PING.exe only logs and sets isPing false; the test run still goes ahead and
		// decides isPing at the end.
		if(!fileExists){
			logger.log(Level.SEVERE, "File does not exist in path --  {0}",winpath);
			pingPatternsHandler.isPing = "false";
		}
		List<String> commandToBeExecuted = new ArrayList<String>();
		commandToBeExecuted.add(winpath+"PING.exe");
		// Pings the loopback address and reads its whole standard output; the lines are joined
		// without separators.
		commandToBeExecuted.add("127.0.0.1");
		ProcessBuilder processBuilder = new ProcessBuilder(commandToBeExecuted);
		Process process = null;
		BufferedReader br = null;
		String output="";
		try {
			process = processBuilder.start();
			br = new BufferedReader( new InputStreamReader( process.getInputStream()));
			String str=null;
			while((str=br.readLine())!=null)
			{
				output+=str;
			}
			
		} catch(Exception ex) {
			logger.log(Level.SEVERE, "Exception while running ping in setwinpath - ",ex);
			// On failure the process is destroyed and output holds whatever was read before the
			// failure.
			if(process != null) {
				process.destroy();
			}
		}
		finally{
			try{
				if(br!=null){
					br.close();
				}
			}catch(IOException ex){
				logger.log(Level.SEVERE, "IOException while closing bufferreader in setwinpath - ",ex);
			}
		}

		
		logger.log(Level.INFO, "output --- {0}", output);

		// The bytes text is used as a regex; finding it in the output marks the directory as
		// usable.
		final Pattern pt = Pattern.compile(pingPatternsHandler.bytes,Pattern.MULTILINE);
		final Matcher mt = pt.matcher(output);
		boolean doPing = mt.find();
		OpManagerPingHandler.getInstance().windows_DEFAULTPATH = doPing ? winpath : "";
		// Prepends the chosen directory, or nothing, to ping_CMD; each call prepends again.
		OpManagerPingHandler.getInstance().ping_CMD = OpManagerPingHandler.getInstance().windows_DEFAULTPATH+OpManagerPingHandler.getInstance().ping_CMD;
		pingPatternsHandler.isPing = doPing ? "true" : "false";
	}
	
	/**
	 * Returns the configured texts as key/value pairs; the local Unix response-time and
	 * packet-loss texts are the whitespace-stripped forms.
	 */
	public String[][] getPingParams(){
		String[][] properties={{"ReplyFrom",replyFrom},{"bytes",bytes},{"Windows_ResponseTime",windows_ResponseTime},{"Windows_PacketLoss",windows_PacketLoss},{"Unix_Matcher",unix_matcher},{"Unix_ResponseTime",unix_ResponseTime},{"Unix_PacketLoss",unix_PacketLoss},{"useDLLv4Global",String.valueOf(useDLLv4Global)}};
		return properties;
	}

}
