/*
 * A MIDlet that, on its first start, builds a form whose only item is a text banner and sends log
 * output from a Listener into that banner. It probes a transport connection and then loads the
 * stored port mappings from ConfigStore. It connects each mapping, logging the host and the
 * result, and finally shows a summary with the local proxy port. The Exit command calls
 * destroyApp(true), which shuts down every running mapping dispatcher before the MIDlet ends.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class ClientForm extends  MIDlet  implements CommandListener {
              private Display display;  
              private Form mainForm;
              private Command exitCommand = new Command("Exit", Command.EXIT, 1);
              private Vector entries;
              /**
               * Shared ByteCounter: runChecks attaches the form's Listener to it, and it is handed
               * to WebInterface and to every mapping's connect call.
               */
              private ByteCounter context = new ConsoleOutput();
              static String checkingText = "checking status";
              static String okText = "OK\n";
              static String failText = "no connection\n";
              
              public ClientForm()
              {
              } 
           
              
              /**
               * Called only from startApp, and only while display is still unset, so the UI and
               * the checks are built once per MIDlet instance.
               */
              private void runChecks()
              {
               this.display = Display.getDisplay(this);
               this.mainForm = new Form ( "Proxyclient.example" )
              {
                 public  StringItem  banner   = new  StringItem( "proxyclient.example\n", "" );    
                      {     append( banner );    }  
              };   
               this.mainForm.addCommand( exitCommand );
               this.mainForm.setCommandListener( this );
               this.display.setCurrent( this.mainForm ); 
           
               Listener  l = new  Listener( (StringItem) this.mainForm.get( 0 ), "" );
                   context.setListener(l);
               l.log("version " + AppInfo.version + "\n");
               l.log(ClientForm.checkingText);
               // A null result counts as no connection; a non-null one is only a probe, so its
               // link is closed at once and any error from closing is ignored.
               Connection test = Transports.openConnection(l);
               l.log(test==null? ClientForm.failText : ClientForm.okText);
               try { if (test != null) test.link.close(); } catch (Exception ee) {}
               try {
                // Anything thrown from here on, including parse errors in the stored config, is
                // caught below and logged to the banner instead of failing startApp.
                this.entries = ConfigStore.load();
                Config.webInterface = new WebInterface(entries, context);
                
                if (entries != null)
                {
                 Enumeration  pl = entries.elements();
                 while( pl.hasMoreElements() )
                 {
                  final PortMapping p = (PortMapping)pl.nextElement();
                  
                  l.log( p.host );
                  
                  // connect returns false for an entry with an invalid host or port; an exception
                  // from it skips the remaining mappings and goes to the catch.
                  boolean b = p.connect(context);
                  
                  l.log( " " + ( b ? ClientForm.okText : ClientForm.failText ) );
                  
                 }
                 String tx = "version " + AppInfo.version + "\n";
                 String info = ".\nwebui: http://toonel.cfg/\nproxy: 127.0.0.1 port: " + Config.proxyPort + "\n.\n";
                     l.log(info);
                 l.show(tx + info);
                }
               } catch (Throwable t){ l.log(t.toString()); }
              } //runChecks

         /**
          * The platform may call startApp again after pauseApp; display is non-null after the
          * first run, so the checks are not repeated.
          */
         public void startApp() throws MIDletStateChangeException {
              if (display==null)runChecks();
         }

         public void pauseApp() {
         }

         public void commandAction(Command command, Displayable displayable)  {
          if  ( command == exitCommand )
          {
           try { this.destroyApp( true ); } catch( MIDletStateChangeException ex ) {}
           notifyDestroyed();
          }
         }
         
         public void destroyApp(boolean unconditional)
            throws MIDletStateChangeException
         {
          // A conditional destroy request is refused by throwing, which keeps the MIDlet and its
          // dispatchers running.
          if   (  unconditional )
          {
           if   (  entries != null )
           {
            Enumeration pl = entries.elements();
            while( pl.hasMoreElements() )
            {
             PortMapping p = (PortMapping) pl.nextElement();
             // Mappings that failed validation or never connected have no dispatcher and are
             // skipped.
             if   (  p.dispatcher != null   )
             {
                      p.dispatcher.shutdown();
                  }
              }
         }
         notifyDestroyed();
      }
     else
        {
              throw new MIDletStateChangeException();
   }

  } 

}
