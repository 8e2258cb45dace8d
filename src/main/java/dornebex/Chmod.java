/*
 * Three permission presets, each pairing an octal string with six boolean flags.
 */
package dornebex;

public enum Chmod {
MODE777("777",true,true,true,true,true,true),
MODE755("755",true,true,true,false,true,true),
MODE644("644",false,false,true,false,true,true);
public final String octect;
public final boolean XU,XGO,WU,WGO,RU,RGO;
  /**
   * Flags are assigned in argument order, so each constant must list its booleans in the field
   * declaration order.
   */
  private Chmod(
    String octect, boolean XU,boolean XGO,boolean WU,boolean WGO,boolean RU,boolean RGO
      ) {
    this.octect=octect;
    this.XU=XU;
    this.XGO=XGO;
    this.WU=WU;
    this.WGO=WGO;
    this.RU=RU;
    this.RGO=RGO;
  }

    public static void main(String[] args) {
    }
    
}
