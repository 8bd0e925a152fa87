/*
 * Keeps the port mappings and a few settings as newline-separated text in record 1 of one record
 * store. load creates the store with default text on first use, then routes each line: lines
 * starting with TUN, PictureQuality, GIFCompression or MemoryUsage go to Config setters, and every
 * other line becomes a PortMapping. save writes the mappings back, followed by the four settings,
 * replacing record 1. save opens the store without creating it, so load must have created the
 * store first.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class ConfigStore {   
 /**
  * Evaluated once at class initialization from the Config proxy ports current at that moment; each
  * line has the form localport;host;remoteport with an optional ;ssl.
  */
 public static final String  DEFAULT_CONFIG  =
    Config.proxyPort + ";127.0.0.1;" + Config.proxyRemotePort  + "\n" +
    "25;SMTP Server [Outgoing mail sample];25" + "\n" + 
    "110;POP  Server [Incoming mail sample];110" + "\n" +
    "8995;pop.gmail.com [gmail sample];995;ssl\n";
    
 /**
  * Returns the trimmed text after the first '=', or null when '=' is absent or is the first
  * character; for example "TUN = abc" gives "abc" and "=abc" gives null.
  */
 private static final String valueOf( final String s )
 {
   int p = 0;
   if (( p = s.indexOf("=")) > 0) return s.substring(p+1).trim();
   return null;  
 }
          
 public static Vector load()  throws Exception   
 { 
                   RecordStore store  =  null;
         Vector  ret  =  new Vector(4, 2);
         try  
    {
                          store   =  RecordStore.openRecordStore( "Toonel", true );                                                               
          // On first use, write the defaults plus the current tunnel setting as a single record,
          // close the store, and call load again; the second call finds one record, so the
          // recursion goes only one level deep.
          if  ( store.getNumRecords() == 0 )
          {
                      String configTxt = ConfigStore.DEFAULT_CONFIG + 
                              "TUN" +"="+ Config.getTunnel() +"\n";
                      final byte[]  data  =  configTxt.getBytes();
                      store.addRecord( data, 0, data.length );
                      store.closeRecordStore();
                      // Cleared so the finally block does not close the already-closed store a
                      // second time.
                      store   =  null ;                                    
             return  load(); 
          } 
          // Record ids start at 1, so the first record ever added is the one read here and
          // overwritten by save.
          final byte[]  config =  store.getRecord( 1 );
          if    (  config != null )
          {
           String  text    = new String( config );
           int delim  = 0;
           while   (  true )
           {
            delim  =  text.indexOf("\n");
            if   (  delim == -1 )
            {
             // The last line has no trailing newline, so it runs to the end of the text.
             delim =  text.length();
            }
                       String line = text.substring(0, delim);
                       // Keys are matched by prefix, so a line such as "TUNx=1" also takes this
                       // branch.
                       if (line.startsWith("TUN"))
                       { 
                               String value = valueOf(line);
                               if (value != null) Config.setTunnel(value); 
                       } else
                       if (line.startsWith("PictureQuality"))
                       { 
                               String value = valueOf(line);
                               if (value != null) Config.setPictureQuality(value); 
                       } else
                       if (line.startsWith("GIFCompression"))
                       { 
                               String value = valueOf(line);
                               if (value != null) Config.setGifCompression(value); 
                       } else
                       if (line.startsWith("MemoryUsage"))
                       { 
                               String value = valueOf(line);
                               if (value != null) Config.setMemoryUsage(value); 
                       } else {
        // parse throws on any line without two ';' delimiters, including an empty line; the
        // exception leaves load after the finally block closes the store.
        ret.addElement( PortMapping.parse( line));
                        }
            // Stops once the newline just consumed is the last character; for example "a\nb\n"
            // reads "a", then "b" with delim 1 equal to length 2 minus 1.
            if   (  delim == text.length() - 1 )
            {
             break;
            }
            text  = text.substring( delim + 1, text.length() );
           }
          }
    } catch (RecordStoreNotFoundException ex)
    {
    // no stored configuration: return what was read so far
    }
    finally
    {
     if   (  store != null )
     {
      store.closeRecordStore();
     }
    }

          return ret;               
         
        }
 
        
 /**
  * Writes the mappings in Vector order with serialize, then the four settings, so a following load
  * sees the same lines. Opening without creation throws if load has never created the store.
  */
 public static void  save( Vector  config )  throws  IOException, 
                             RecordStoreException     
 {
         RecordStore store  =  null;
         try  
    {
                     String configTxt = "";
                     Enumeration pl = config.elements();
                     while(pl.hasMoreElements()) {
                       PortMapping p = (PortMapping)pl.nextElement();
                             configTxt += p.serialize() +"\n";
                     }
                   configTxt += "GIFCompression" +"="+ Config.getGifCompression() +"\n";
         configTxt += "PictureQuality" +"="+ Config.getPictureQuality() +"\n";
         configTxt += "MemoryUsage"+"="+ Config.getMemoryUsage() +"\n"; 
         configTxt += "TUN" +"="+ Config.getTunnel() +"\n";
         final byte[]  data = configTxt.getBytes();
           store   =  RecordStore.openRecordStore( "Toonel", false );                        
     // setRecord replaces the whole content of record 1, so entries removed from the Vector
     // disappear from storage.
     store.setRecord( 1, data, 0, data.length );                          
    }
    finally
    {
     if   (  store != null )
     {
      store.closeRecordStore();
     }
    }
 }
}
