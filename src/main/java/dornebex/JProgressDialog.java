/*
 * A non-modal progress dialog that locks its owner window while it is shown. show centres the
 * dialog on the owner, shows the owner's glass pane and disables the owner. dispose re-enables the
 * owner and hides the glass pane, so each show must be paired with dispose or the owner stays
 * locked. The two constructors differ only in owner type and spacing.
 */
package dornebex;

import java.awt.Container;
import java.awt.FlowLayout;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

public class JProgressDialog extends JDialog implements SwingConstants{
  /**
   * The bar's range is 1 to 20.
   */
  public final JProgressBar pbar=new JProgressBar(1,20);
  private JDialog owner;
  private JFrame frameOwner;
  /**
   * Only the frame constructor sets this flag, and it chooses whether show and dispose use
   * frameOwner or owner.
   */
  private boolean ownerIsFrame=false;
  public JProgressDialog(final JFrame owner,String msg){
    super(owner,"Operazione in corso...",false);
    setResizable(false);
    // Because the window close button does nothing, only dispose releases the owner.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    final Container cp=getContentPane();
    cp.setLayout(new FlowLayout(FlowLayout.CENTER,10,10));
    cp.add(pbar);
    pbar.setStringPainted(true);
    pbar.setString(msg);
    frameOwner=owner;
    ownerIsFrame=true;
    pbar.setBorderPainted(false);
    pack();
  }
  public JProgressDialog(JDialog owner,String msg){
    super(owner,"Operazione in corso...",false);
    setResizable(false);
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    final Container cp=getContentPane();
    cp.setLayout(new FlowLayout(FlowLayout.CENTER,7,7));
    cp.add(pbar);
    pbar.setStringPainted(true);
    pbar.setString(msg);
    this.owner=owner;
    pbar.setBorderPainted(false);
    pack();
  }
  public void show(){
    if(ownerIsFrame){
      if(frameOwner!=null) {
        setLocationRelativeTo(frameOwner);
        frameOwner.getGlassPane().setVisible(true);
        frameOwner.setEnabled(false);
      }
      else{
        // With a null owner, the dialog is centred on the screen and nothing is disabled.
        setLocationRelativeTo(null);
      }
    }
    else {
      if(owner!=null){
        setLocationRelativeTo(owner);
        owner.getGlassPane().setVisible(true);
        owner.setEnabled(false);
      }
      else{
        setLocationRelativeTo(null);
      }
    }
    super.show();
  }
  public void dispose(){
    // Indeterminate mode is cleared before the owner is unlocked.
    pbar.setIndeterminate(false);
    if(ownerIsFrame){
      if(frameOwner!=null) {
        frameOwner.setEnabled(true);
        frameOwner.getGlassPane().setVisible(false);
      }
    }
    else {
      if(owner!=null){
        owner.setEnabled(true);
        owner.getGlassPane().setVisible(false);
      }
    } 
    super.dispose();
  }
}
