/*
 * Builds the progress window, then runs mainloop from inside the constructor, so creating a
 * mainform runs the whole program and ends the process.
 */
package dornebex;

import javax.swing.JFrame;
import javax.swing.JProgressBar;

/**
 * The loader's window: a progress bar that mainloop moves. The constructor runs mainloop and
 * ends the program when it returns.
 */
public class mainform extends JFrame {

    public JProgressBar jProgressBarAvanzamento = new JProgressBar();

    public mainform() {
        setTitle("dornebex");
        // The window's close button does nothing, so the run can't be ended from it midway.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        jProgressBarAvanzamento.setStringPainted(true);
        getContentPane().add(jProgressBarAvanzamento);

        new mainloop(this);

        dispose();
        System.exit(0);
    }
}
