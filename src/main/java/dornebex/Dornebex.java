/*
 * Entry point that checks the running Java version, then starts the program by constructing
 * partenza.
 */
package dornebex;

public class Dornebex {

    public static void main(String[] args) {
        String JavaVersion=System.getProperty("java.version");
        String[] JavaVersionArray = JavaVersion.split("\\.");
        if (JavaVersionArray.length>=2) {
            // The first two dot-separated parts are joined as digits, so "1.6.0_45" gives 16 and
            // passes, while "1.5.0" gives 15 and exits.
            int JavaVersionInt = Integer.parseInt(JavaVersionArray[0]+JavaVersionArray[1]);
            if(JavaVersionInt<16) {
                System.out.println("Per eseguire questo programma occorre avere installato java versione 1.6.x. o superiore");
                javax.swing.JOptionPane.showMessageDialog(null,"Per eseguire questo programma occorre avere installato java versione 1.6.x. o superiore","Attenzione",javax.swing.JOptionPane.ERROR_MESSAGE);
                System.exit(-1);
            }
        }
        else {
            // A version with no dot only prints this message, and the program still starts.
            System.out.println("Java runtime non trovato.");
            
        }
        new partenza();

    }
}
