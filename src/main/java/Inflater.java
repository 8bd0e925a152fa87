/**
 * Runs a resumable decoder for a deflate stream with an optional two-byte header and four-byte
 * trailer, keeping its progress in the Inflater held as z.state. initialize sets the window bits
 * and the nowrap flag, builds the InflateBlocks that decode the body, and calls reset to zero the
 * counters and pick the starting mode. inflate switches on mode and consumes one byte per step. It
 * returns whenever input runs out, so the next call resumes where it stopped.
 */
public final class Inflater {

    public static int reset(DecoderState z){
        if (z == null || z.state == null) {
            return -2;
        }
        z.totalOut = z.totalIn = 0;
        // Raw streams skip the header and start in block decoding, mode 7; wrapped ones start at
        // the method byte, mode 0.
        z.state.mode = (z.state.nowrap!=0)?7:0;
        z.state.blocks.reset(z, null);
        return 0;
    }
        
    int mode; // decoding mode
    int method; // compression method byte
    long[] checksum = new long[1]; // computed by blocks
    long check; // checksum read from the stream
    int nowrap; // no zlib header and trailer
    int wbits; // log2 of the window size
    InflateBlocks blocks;
    
    private int end(DecoderState z) {
        if (blocks != null)
            blocks.free(z);
        blocks=null;
        return 0;
    }
    
    final int initialize(DecoderState z, int w)
    {
        blocks = null;
        
        nowrap = 0;
        // A negative w requests a raw stream; its magnitude is still the window bits.
        if (w < 0) {
            w = - w;
            nowrap = 1;
        }

        // set window size
        if(w<8 ||w>15){
            end(z);
            return -2;
        }
        wbits=w;

        // The window is 1<<w bytes, so w = 15 gives 32768.
        z.state.blocks=new InflateBlocks(z,
                                     z.state.nowrap!=0 ?
                                     null :
                                     this,
                                     1<<w);

        // reset state
        reset(z);
        return 0;
    }
    
    static int inflate(DecoderState z, int f){
        int r;
        int b;
  
        if(z == null || z.state == null || z.nextIn == null) return -2;

        // A flush of 4 turns an exhausted input into -5, and anything else turns it into 0; r
        // starts at -5, so a call that consumes nothing returns -5.
        f = f == 4 ? -5 : 0;
        r = -5;
        while (true){
              switch (z.state.mode){
                  case 0:
                      if (z.availIn == 0) return r;
                      r=f;
                      z.availIn--; z.totalIn++;
                      if (((z.state.method = z.nextIn[z.nextInIndex++])&0xf)!=8){
                          z.state.mode=13;
                          continue;
                      }
                      // Example: method byte 0x78 has low nibble 8 and window field 7; 7 + 8 = 15
                      // passes when wbits is 15.
                      if ((z.state.method >> 4)+8 > z.state.wbits){
                          z.state.mode=13;
                          continue;
                      }
                      z.state.mode=1;
                  case 1:
                      if (z.availIn == 0) return r;
                      r=f;
                      z.availIn--; z.totalIn++;
                      b=z.nextIn[z.nextInIndex++]&0xff;
                      // The two header bytes read as one 16-bit number must divide by 31: 0x78
                      // then 0x9C gives 30876 = 31 × 996.
                      if ((((z.state.method << 8) + b)%31)!=0){
                          z.state.mode=13;
                          continue;
                      }
                      if ((b & 0x20) == 0){
                          z.state.mode=7;
                          continue;
                      }
                      z.state.mode=2;
                  case 2:
                      if (z.availIn == 0) return r;
                      r=f;
                      z.availIn--; z.totalIn++;
                      z.state.check=(z.nextIn[z.nextInIndex++]&0xff)<<24&0xff000000L;
                      z.state.mode=3;
                  case 3:
                      if (z.availIn == 0) return r;
                      r=f;
                      z.availIn--; z.totalIn++;
                      z.state.check+=(z.nextIn[z.nextInIndex++]&0xff)<<16&0xff0000L;
                      z.state.mode=4;
                  case 4:
                      if (z.availIn == 0) return r;
                      r=f;
                      z.availIn--; z.totalIn++;
                      z.state.check+=(z.nextIn[z.nextInIndex++]&0xff)<<8&0xff00L;
                      z.state.mode=5;
                      // Leaving the switch reads the fourth dictionary-id byte below; mode 5 is
                      // where a call resumes if input ran out just before that byte.
                      break;
                  case 5:
                      break;
                  case 6:
                      z.state.mode=13;
                      return -2;
                  case 7:
                      // 1 means the body is finished. 0 becomes the flush result, and codes other
                      // than 1 and -3 are returned unchanged.
                      r=z.state.blocks.process(z, r);
                      if(r==-3){
                          z.state.mode=13;
                          continue;
                      }
                      if(r==0){
                          r=f;
                      }
                      if(r!=1){
                          return r;
                      }
                      r=f;
                      z.state.blocks.reset(z, z.state.checksum);
                      if(z.state.nowrap!=0){
                          z.state.mode=12;
                          continue;
                      }
                      z.state.mode=8;
                  case 8:
                      if(z.availIn==0) return r;
                      r=f;
                      z.availIn--; z.totalIn++;
                      z.state.check=(z.nextIn[z.nextInIndex++]&0xff)<<24&0xff000000L;
                      z.state.mode=9;
                  case 9:
                      if(z.availIn==0) return r;
                      r=f;
                      z.availIn--; z.totalIn++;
                      z.state.check+=(z.nextIn[z.nextInIndex++]&0xff)<<16&0xff0000L;
                      z.state.mode=10;
                  case 10:
                      if(z.availIn==0) return r;
                      r=f;
                      z.availIn--; z.totalIn++;
                      z.state.check+=(z.nextIn[z.nextInIndex++]&0xff)<<8&0xff00L;
                      z.state.mode=11;
                  case 11:
                      if(z.availIn==0) return r;
                      r=f;
                      z.availIn--; z.totalIn++;
                      z.state.check+=z.nextIn[z.nextInIndex++]&0xffL;
                      // Compares the low 32 bits of the trailer with the value the blocks left in
                      // checksum[0]; a mismatch moves to mode 13, which returns -3.
                      if(((int)(z.state.checksum[0]))!=((int)(z.state.check))){
                          z.state.mode=13;
                          continue;
                      }
                      z.state.mode=12;
                  case 12:
                      return 1;
                  case 13:
                      return -3;
                  default:
                      return -2;
              }
              // last byte of the dictionary id
              if (z.availIn == 0) return r;
              z.availIn--; z.totalIn++;
              z.state.check+=z.nextIn[z.nextInIndex++]&0xffL;
              // The id is exposed in z.adler with return value 2; the next call finds mode 6,
              // returns -2 and moves to mode 13.
              z.adler=z.state.check;
              z.state.mode=6;
              return 2;
        }
    }
    
}
