import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;

public final class PortMapping {
 public String  localPort  =  "";
 public String  host    =  "";
 public String  remotePort =  "";
 /**
  * Null until a successful connect, and set back to null by stop or by a connect that fails
  * validation.
  */
 public Dispatcher dispatcher  =  null;
 public boolean useSsl = false;
     public PortMapping( String localPort, String host, String remotePort, 
                          boolean useSsl ) 
     {
                     this.localPort  = localPort;
                     this.host   = host;
         this.remotePort = remotePort;
                     this.useSsl   = useSsl;
     }
     public final String toString(){    return  host; }
     /**
      * Calling it again is harmless, because the first call clears the field.
      */
     public synchronized final void stop()
     {
      if    (  this.dispatcher != null )
      {
       this.dispatcher.shutdown();
       this.dispatcher  =  null;
      }    
     }
 public final synchronized boolean  connect( ByteCounter logger ) throws ConnectionNotFoundException, IOException 
 {

                       
                      // An invalid entry also stops any dispatcher already running for it, so an
                      // entry edited into a bad state stops forwarding.
                      if    (  ! Config.isValidHost( this.host ) ||
                            ! Config.isValidNumber( this.localPort ) ||
                            ! Config.isValidNumber( this.remotePort )   
                  )
                   {      stop(); return false;}
                      final int port = Integer.parseInt( this.localPort );                  
                  // A new dispatcher is built only when none exists, the local port changed or the
                  // entry switched between local and remote. Otherwise the running one is retargeted
                  // in place.
                  if    (       (this.dispatcher == null) // not started yet
                              || 
                              (
                   (this.dispatcher != null) // changed port?
                                 && 
                                    (this.dispatcher.port != port)
                              ) 
                              || this.dispatcher.isProxy() != (this.host.equals("127.0.0.1") || this.host.equals("localhost"))
                      )
                   {
                       // Shuts down the previous dispatcher, if any, before a replacement is
                       // created, so the two never run side by side for this entry.
                       stop();
          if    (  (  this.host.equals( "127.0.0.1" ) ) ||
                          (  this.host.equals( "localhost" ) )     
                   )
          {
           this.dispatcher = new Dispatcher("main dispatcher", port, Config.mainTransport,logger);
            // The local entry publishes its ports into Config, where ClientForm's summary reads
            // proxyPort.
            Config.proxyRemotePort = Integer.parseInt( this.remotePort );
              Config.proxyPort = port;
          }
          else
          {
           this.dispatcher = new Dispatcher(this.host + " dispacther", port, Config.remoteTransport, logger);
           this.dispatcher.setTarget
           (  "http://" + this.host + ":" + this.remotePort
           );
                  this.dispatcher.secure  = this.useSsl;
          }
                      // yield gives other threads, such as any that start began, a chance to run
                      // before connect returns true.
                      this.dispatcher.start();
                      Thread.yield();
                      } // New Dispatcher
                      else 
                      {
                      // Same port and same kind of entry: a local entry only refreshes the remote
                      // port in Config, and the dispatcher itself is left unchanged.
                      if    (  (  this.host.equals( "127.0.0.1" ) ) ||
                          (  this.host.equals( "localhost" ) )     
                   )                                
               {
                               Config.proxyRemotePort = Integer.parseInt( this.remotePort );
               } 
                           else 
                           {
            // A remote entry keeps its dispatcher and only takes the current host, remote port and
            // ssl flag.
            this.dispatcher.setTarget
            (  "http://" + this.host + ":" + this.remotePort
            );    
                this.dispatcher.secure  = this.useSsl;
                   }             
                }  // Dispatcher configured
      return true;
     } // connect
    
     /**
      * For example, local port 8995, host h, remote port 995 with ssl gives "8995;h;995;ssl";
      * without ssl the fourth field is omitted.
      */
     public final String serialize( )
    {  
     return 
         this.localPort 
         + ";" +  this.host 
         + ";" +  this.remotePort 
         + (this.useSsl ? ";ssl" : "");
    }

    /**
     * For example, "25;mail;25" gives delimiters at 2 and 7 and no option delimiter, so localPort
     * "25", host "mail", remotePort "25", and no ssl.
     */
    public static PortMapping  parse( String  line ) throws Exception
    {
     int firstDelimiter  =  0;
   int secondDelimiter  =  0;
   int optionDelimiter   =  0;
     String  remotePort   =  null;
     String  host   =  null;
      String localPort  =  null;
     String  option   =  null;
     boolean  useSsl   = false;
      // localport;host;remoteport[;ssl]
            firstDelimiter  =  line.indexOf( ";" ); // after localport
            secondDelimiter   =  line.indexOf( ";", firstDelimiter + 1 ); // after host
   optionDelimiter  =  line.indexOf(";", secondDelimiter + 1 ); // after remoteport
    // firstDelimiter above zero requires non-empty local port text, and secondDelimiter at zero or
    // above requires a second ';'.
    if   
    (
     firstDelimiter > 0 &&
     secondDelimiter >= 0
       )
         {
      host  =  line.substring( firstDelimiter + 1, secondDelimiter ).trim(); // host
       localPort  =  line.substring( 0, firstDelimiter ).trim();     
    remotePort =  line.substring(secondDelimiter + 1, optionDelimiter > 0 ? optionDelimiter : 
      line.length() ).trim();
         if (optionDelimiter > 0) {
    option = line.substring(optionDelimiter + 1, line.length()).trim();
         // Any fourth field other than exactly "ssl" after trimming leaves ssl off.
         useSsl = option.equals("ssl");
     }
      // Local entries are checked here and set Config as a side of parsing: non-numeric ports
      // throw NumberFormatException, and a local port outside 1 to 65535 is rejected. Remote
      // entries are checked only later, by connect.
      if (host.equals("localhost")||host.equals("127.0.0.1"))
      {
        Config.proxyPort = Integer.parseInt(localPort);
              Config.proxyRemotePort = Integer.parseInt(remotePort);
      if  ( !  (  Config.proxyPort > 0   && 
           Config.proxyPort <= 65535)
        )
        {
         throw new  Exception
         (  "Input format error in line :\n"
            + line + "\ninvalid port number\n" 
         );
        }
      }
         return  new PortMapping( localPort, host, remotePort, useSsl ); 
         }
    else 
   {
    // Raised for a line with fewer than two delimiters or with an empty local port, which makes
    // ConfigStore.load fail.
    throw new  Exception
    (  "Input format error in line:\n" + line + "\n" + 
    "Missing delimiter.\n"
    );
   }
    }
}
