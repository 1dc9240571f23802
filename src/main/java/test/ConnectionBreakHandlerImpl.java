/*
 * Reacts to a lost database connection either by pausing the server's schedulers and trying one
 * connection pool refresh, or by shutting the server down with an optional email alert.
 * handleConnectionFail reads the reconnection switch and retry interval from configuration, then
 * either runs suspendNMS, sleep, refresh and checkAndResumeNMS, or goes to the shutdown path. If
 * that reconnection attempt throws, it resumes the schedulers, stops AppManager when it is
 * running, alerts and shuts down. The shutcalled flag makes later calls do nothing until a
 * reconnection succeeds. The code shares static state with NmsUtil.isDBConnectionAlive and the
 * PureServerUtils backup flags.
 */
package test;

import com.adventnet.management.log.LogMgr;
import com.adventnet.management.log.LogUser;
import com.adventnet.management.log.SystemUtil;
import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.management.transaction.ConnectionBreakHandler;
import com.adventnet.management.transaction.ConnectionPool;
import com.adventnet.me.appmanager.AppManagerProcess;
import com.adventnet.me.appmanager.CommonUtil;
import com.adventnet.me.opmanager.rebrand.RebrandingUtil;
import com.adventnet.nms.admin.ShutDownAPIImpl;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsLogMgr;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.opm.util.DBParamsParser;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.start.opm.StartupHandlerUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * This is the default implementation of the ConnectionBreakHandler
 */  
public class ConnectionBreakHandlerImpl implements ConnectionBreakHandler 
{
	/**
	 * Set on the first handled failure and cleared only after a successful reconnection, so after
	 * any shutdown path every later call returns at once.
	 */
	private boolean shutcalled =  false;	
	/**
	 * Seconds to wait before the refresh attempt; 30 stays in use whenever the configuration value
	 * cannot be read.
	 */
	private int dbConnectionRetryInterval = 30;
	/**
	 * Stays false if the dbparams file cannot be parsed, which sends the handler down the shutdown
	 * path.
	 */
	private boolean dbreconnection = false;
	/**
	 * Overwritten on each handled failure by Boolean.valueOf, which gives false for a null or
	 * non-"true" parameter.
	 */
	private Boolean dbDisconnectionMailAlert =  true; 
	private static LogUser msOut = LogMgr.getLogUser("MSOUT");
	/**
	 * The method to be executed when the database connection fails.
	 */
	@Override
	public void handleConnectionFail() 
	{
		// Marks failure handling as in progress; it goes back to "false" only on a successful
		// reconnection.
		System.setProperty("DBDisconnectionDebug","true");
         	String shutDownMessage = "Connection to the Database is lost. Server is being Shut Down";
         	String restartMessage = "Please Restart the server";
		String reconnectingMessage = "Connection to the Database is lost. Trying to reconnect to the Database";     
		String waitMessage = "Please Wait ...";
		String reconnectFailedMessage = "Could not reconnect to database. Server is being Shut Down";
		String separatorLine = "##########################################################";
		String reconnectedMessage = "Reconnected to the database";

		if(!shutcalled)
		{	
			shutcalled = true;
			NmsUtil.isDBConnectionAlive = false;
			msOut.fail("ConnectionBreakHandler.handleConnectionFail ::: DB Connection failed : setting isDBConnectionAlive as false. ",null);
			try
			{							
				// If anything here throws, the fields keep their earlier values. For example, if
				// the reconnection flag is read but the retry property is missing, parseInt(null)
				// throws and the old interval stays.
				DBParamsParser dbParamsParser = DBParamsParser.getInstance(new File( FileConstants.DBPARAMS_CONF ));
				dbreconnection = dbParamsParser.isDbReconnectionEnabled();
				System.out.println( NmsUtil.GetString("DBRECONNECTION              ") + dbreconnection );	

				ConfigurationParser configParser = new ConfigurationParser(FileConstants.CUSTOMER_CONFIG_XML);
				Properties dbConnProps = configParser.getConfigurationProps("DBConnectionProps");
                                // A property value of "45" gives a 45000 ms sleep below.
                                dbConnectionRetryInterval = Integer.parseInt(dbConnProps.getProperty("DBConnectionRetryInterval"));

				System.out.println(NmsUtil.GetString("DBRECONNECTION TIME OUT VALUE          ") + dbConnectionRetryInterval );
			}
			catch(Exception exx)
			{
                                exx.printStackTrace();
				msOut.fail("DBDisconnectionDebug ::: Exception :: handleConnectionFail : ",exx);
			}	
			try
			{
                                dbDisconnectionMailAlert = Boolean.valueOf(NmsUtil.getParameter("DB_DISCONNECTION_MAIL_ALERT"));
				// Only one refresh is attempted; there is no retry loop.
				if( dbreconnection)  
				{
					try
					{
						System.out.println( separatorLine);
						SystemUtil.cout.println( separatorLine);				
						System.err.println( reconnectingMessage);
			
						System.out.println( reconnectingMessage);
						SystemUtil.cout.println( reconnectingMessage);
						SystemUtil.cout.println( waitMessage);
						System.out.println( waitMessage);

						NmsLogMgr.MISCERR.log( separatorLine, 1 );
						NmsLogMgr.MISCERR.log( reconnectingMessage, 1 );

						// Schedulers are suspended before the wait so scheduled work does not run
						// against the dead connection.
						suspendNMS();

						// wait for the retry interval
						Thread.sleep( dbConnectionRetryInterval * 1000 );
						// Any exception from the sleep or the refresh jumps to the catch below,
						// which ends in the shutdown path instead of a resume.
						ConnectionPool.getInstance().refreshConnectionPool();
						// Resumes only after the refresh succeeded; the boolean result is ignored.
						checkAndResumeNMS();
						
						// reset the flag shutcalled so that next time the entire process can be repeated
						shutcalled = false;
						System.out.println( reconnectedMessage);
						SystemUtil.cout.println( reconnectedMessage);
						msOut.fail("ConnectionBreakHandler.handleConnectionFail ::: "+reconnectedMessage+", so setting isDBConnectionAlive as true.",null);
						// The alive flag is restored only after the pool refresh and the resume
						// have both finished.
						NmsUtil.isDBConnectionAlive = true;
						System.setProperty("DBDisconnectionDebug","false");
						System.out.println( separatorLine);
						SystemUtil.cout.println( separatorLine);
					}
					catch (Exception e)
					{
						msOut.fail("DBDisconnectionDebug ::: handleConnectionFail :: Exception after dbreconnection true : ",e);
						e.printStackTrace();
						SystemUtil.cout.println( reconnectFailedMessage);
			
						System.out.println( reconnectFailedMessage);
						NmsLogMgr.MISCERR.log(reconnectFailedMessage, 1);
						// Cleared here as well, because checkAndResumeNMS clears the backup flags
						// only when the schedulers are still suspended.
						PureServerUtils.backUpInProcess = false;
						checkAndResumeNMS();
						SystemUtil.cout.println("ConnectionBreakHandler :: isAPMStarted : "+System.getProperty("isAPMStarted")+" :: isApminstalled : "+CommonUtil.isAppManagerInstalled());
						// AppManager is stopped only when it is installed and the system property
						// isAPMStarted is exactly "true".
						if(CommonUtil.isAppManagerInstalled() && "true".equals(System.getProperty("isAPMStarted"))){
						    SystemUtil.cout.println("Going to stop APM..");
						    try{
							AppManagerProcess apmProcess = new AppManagerProcess();
							SystemUtil.cout.println("Going to invoke ShutDown APM method by calling apmprocess...");
							apmProcess.shutDown();
							SystemUtil.cout.println("AppManager stopped...");
						    }catch(Exception ex){
							 SystemUtil.cout.println("Exception occured while stopping APM : "+ex.getMessage());
							 ex.printStackTrace();
						   
						    }
						 }
						if( dbDisconnectionMailAlert ){
							generateEmailAlert();     
						}
						// The server is shut down only when startup checks are disabled; otherwise
						// it keeps running with isDBConnectionAlive false and shutcalled true.
						if(!(StartupHandlerUtil.getInstance().isChecksEnabled())){
							ShutDownAPIImpl.getInstance().shutDownNMSServer(true);
						}
					}
				}
				else
				{
					// The reconnection switch is off, so the handler announces a shutdown without
					// trying to reconnect.
					SystemUtil.cout.println("");
					SystemUtil.cout.println( separatorLine);
					SystemUtil.cout.println( shutDownMessage);
					SystemUtil.cout.println( restartMessage);
					SystemUtil.cout.println( separatorLine);
				
					NmsLogMgr.MISCERR.log(separatorLine, 1);
					NmsLogMgr.MISCERR.log(shutDownMessage, 1);
					NmsLogMgr.MISCERR.log(restartMessage, 1);
					NmsLogMgr.MISCERR.log(separatorLine, 1);
					try{
					if( dbDisconnectionMailAlert ){
						generateEmailAlert();     
                                        }
					if(!(StartupHandlerUtil.getInstance().isChecksEnabled())){
						ShutDownAPIImpl.getInstance().shutDownNMSServer(true);
					}
					}catch(Exception e ){
						msOut.fail("DBDisconnectionDebug ::: handleConnectionFail :: Exception in dbDisconnectionMailAlert : ",e);
						e.printStackTrace();
					}
				}
			}
			catch(Exception e)
			{
				// Catches failures from the reconnection-failure path itself, such as the shutdown
				// call; shutcalled remains true, so no further handling happens.
				msOut.fail("DBDisconnectionDebug ::: handleConnectionFail :: Exception while reconnecting : ",e);
				System.err.println("Exception in Shuting Down the server   "+e);
			}
		}
	}

	  /**
	   * Builds a localized message and subject from the rebranded product name, with a built-in
	   * default name, and calls SendEmail.sendMail through reflection with eight arguments. Only
	   * positions 0 (message) and 4 (subject) are filled, and the rest are null. Any failure is
	   * printed and swallowed, so the caller's shutdown still proceeds.
	   */
	  private void generateEmailAlert(){
		  String productName = RebrandingUtil.getInstance().getRebrandProps().getProperty("productName","OpManager");  
		  String message = MessageFormat.format(NmsUtil.GetString("webclient.opm.downmail"), productName);
		  String sub = MessageFormat.format(NmsUtil.GetString("webclient.opmdownmail.sub"), productName);
		  // In console mode the subject comes from a different resource key; the message text is
		  // built the same way as before.
		  if(System.getProperty("isConsole") != null && System.getProperty("isConsole").equals("true")){
			  message = MessageFormat.format(NmsUtil.GetString("webclient.opm.downmail"), productName);
			  sub = NmsUtil.GetString("webclient.itnetworks.downmail");
		  }
		  Object[] args = new Object[] {message, null,null,null, sub, null,null,null};
		  try{
			  Class sendEmailClass = Class.forName("com.adventnet.nms.eventdb.SendEmail");
			  if (sendEmailClass != null)
			  {
				  Method	sendMailMethod = sendEmailClass.getMethod("sendMail", String.class, String.class, String.class, Properties.class, String.class, String[].class, String.class, String.class);
				  sendMailMethod.invoke(sendEmailClass.newInstance(), args);
			  }    
		  }
		  catch (Exception ex)
		  {
			  System.err.println("Error in generating the Email Alert for DB Connection Lost ");
			  ex.printStackTrace();
		  }
	  }
	/**
	 * Writes the message to the console and also to MISCERR with a handler prefix.
	 */
	private void log(String logMsg){
		SystemUtil.cout.println(logMsg);
		NmsLogMgr.MISCERR.log(NmsUtil.GetString(" [ConnectionBreakHandler] :: ")+logMsg,1);		
	}

	/**
	 * The steps run in order: set the session backup flag, suspend all schedulers, pause one
	 * second, then set backUpInProcess. A failed suspend is only logged, and the method carries
	 * on.
	 */
	private void suspendNMS(){
		msOut.fail("DBDisconnectionDebug ::: suspendNMS :: Start ",null);
		NmsLogMgr.MISCUSER.log(NmsUtil.GetString("Recreation of Database Connections in Web NMS is started. All the schedulers would be suspende during this operation."), 1);
		PureServerUtils.backUpInProcess_Session = true;	
		if(! Scheduler.suspendAll()){
			NmsLogMgr.MISCERR.fail(NmsUtil.GetString(" [ConnectionBreakHandler] : Problem in suspending Schedulers"), null);
		}
        try{
            // An interrupt is logged and not rethrown, so the flags are still set afterwards.
            Thread.sleep(1000);
        }
        catch( InterruptedException ie )
		{
			msOut.fail("DBDisconnectionDebug ::: Exception :: suspendNMS : ",ie);
		} 
		PureServerUtils.backUpInProcess = true;
		msOut.fail("DBDisconnectionDebug ::: suspendNMS :: End ",null);	
	}

	/**
	 * Returns false only when resuming throws. It returns true both after a successful resume and
	 * when nothing was suspended, so callers cannot tell those two cases apart.
	 */
	public static boolean checkAndResumeNMS()
	{
		msOut.fail("DBDisconnectionDebug ::: checkAndResumeNMS :: Start ",null);	
    	// When the schedulers are not suspended, both backup flags are left as they are.
    	if( Scheduler.isSuspended() ){
			try{
                                PureServerUtils.backUpInProcess_Session = false;
				PureServerUtils.backUpInProcess = false;
				Scheduler.resumeAll();
				NmsLogMgr.MISCUSER.log(NmsUtil.GetString(" [ConnectionBreakHandler] : Database Connections are recreated in WebNMS. All the schedulers are resumed now."), 1);
				msOut.fail(NmsUtil.GetString(" [ConnectionBreakHandler] : Database Connections are recreated in WebNMS. All the schedulers are resumed now."),null);	
				return true;
			}catch( Throwable thr ){
				msOut.fail("DBDisconnectionDebug ::: Exception :: checkAndResumeNMS : ",thr);
				NmsLogMgr.MISCERR.fail(NmsUtil.GetString(" [ConnectionBreakHandler] : Problem in resuming the schedulers of Web NMS, during Database Connection recreation : "), thr);
				return false;
			}
		}
		else{
			NmsLogMgr.MISCUSER.log(NmsUtil.GetString(" [ConnectionBreakHandler] : Schedulers of Web NMS are not in suspended state"), 1);
		}
		msOut.fail("DBDisconnectionDebug ::: checkAndResumeNMS :: End ",null);	
		return true;
	}
}
