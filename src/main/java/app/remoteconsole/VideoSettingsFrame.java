/*
 * Drives a video-adjustment dialog for a DecoderState connection; the Frame itself is never
 * displayed. buildDialog lazily creates an AWT Dialog with eight slider rows, four command buttons
 * and a status label. setVisible positions and shows or hides that dialog and sends control byte 1
 * or 2. Slider moves and button clicks send (command, value) events through the connection, and
 * updateFromState writes decoder values back into the sliders. The locked flag stops all sending,
 * and level decides which controls are enabled. updateFromState does nothing until buildDialog has
 * run.
 */
package app.remoteconsole;

import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Point;
import java.awt.Scrollbar;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.PrintStream;

public class VideoSettingsFrame extends java.awt.Frame {
  Component parent;
  PrintStream log;
  boolean verbose=false;
  /**
   * When true, neither the sliders nor the buttons send anything; setReadOnly can change it at any
   * time.
   */
  boolean locked;
  Dialog dialog;
  GridBagLayout layout;
  DecoderState connection;
  /**
   * Compared with each slider row's minLevel and each button's requiredLevel to decide whether
   * that control is enabled.
   */
  int level;
  String title;
  /**
   * buildDialog fills only indices 0 to 7, using the command constants as indices.
   */
  SliderRow[] sliders=new SliderRow[16];
  ModeButton saveButton;
  ModeButton undoButton;
  ModeButton resetModeButton;
  ModeButton resetAllButton;
  ButtonListener clickListener=new ButtonListener(this);
  Label statusLabel;

  
  public VideoSettingsFrame(Component parent, String title, PrintStream log, boolean verbose, boolean locked, int level) {
    this.parent=parent;
    this.log=log;
    this.verbose=verbose;
    this.locked=locked;
    this.level=level;
    this.title=title;
    dialog=null;
  }     


	/**
	 * Command codes passed as the event byte to sendEvent; codes 0 to 7 also index sliders.
	 */
	static final byte BRIGHTNESS=0;
	static final byte CONTRAST_RED=1;
	static final byte CONTRAST_GREEN=2;
	static final byte CONTRAST_BLUE=3;
	static final byte CLOCK=4;
	static final byte PHASE=5;
	static final byte H_OFFSET=6;
	static final byte V_OFFSET=7;
	static final byte RESET_ALL=8;
	static final byte RESET_MODE=9;
	static final byte SAVE=10;
	static final byte UNDO=11;
	static final byte RESERVED=12;
  
  public void setVisible(boolean visible) {
    Window window=buildDialog();
    // If the dialog is already showing and visible is true, neither branch sends anything; the
    // dialog is only shown again below.
    if (visible && !window.isShowing()) {
      Point pos=parent.getLocationOnScreen();  
      Dimension parentSize=parent.getSize();
      Dimension size=window.getSize();
      // Aligns the dialog's bottom-right corner with the parent's. Example: a parent at (100,100)
      // sized 800x600 and a dialog of 400x300 give (500,400).
      pos.translate((parentSize.width-size.width),(parentSize.height-size.height));
      window.setLocation(pos);
      if (connection!=null)
        try {
        	// 1 is sent when the settings are shown
        	connection.sendControl((byte) 1);
        } catch (IOException e) {
          if (verbose) log.println("Could not send VideoSettings request\n");
        }
    } else
      if (!visible && connection!=null) 
        try {
        	// 2 is sent when the settings are hidden
        	connection.sendControl((byte) 2);
        } catch (IOException e) {
          if (verbose) log.println("Could not send VideoSettings request\n");
        }
      
    window.setVisible(visible); 
    // The dialog field is not cleared, so a later setVisible(true) reuses the same components
    // through buildDialog.
    if (!visible) window.dispose();
  }

  public void hideDialog() {
    if (dialog!=null) {
      dialog.setVisible(false);
      dialog.dispose();
    }
  }


 
  public Window buildDialog() {
    if (dialog==null) {
      while (!(parent instanceof Frame) && null != (parent=parent.getParent()));
      dialog=new Dialog((Frame)parent);
      layout=new GridBagLayout();
      // Grid rows: 0 to 3 hold the color sliders and 5 to 8 the timing and offset sliders. Clock
      // and Phase need level 2 and the rest level 1. Row 9 holds the reset buttons, and row 11
      // holds Save, Undo and the status label spanning columns 1 to 3.
      sliders[BRIGHTNESS]=new SliderRow(this,"Brightness",BRIGHTNESS,0,127,1,this,layout,0,1);
      sliders[CONTRAST_RED]=new SliderRow(this,"Contrast Red",CONTRAST_RED,0,0xff,1,this,layout,1,1);
      sliders[CONTRAST_GREEN]=new SliderRow(this,"Contrast Green",CONTRAST_GREEN,0,0xff,1,this,layout,2,1);
      sliders[CONTRAST_BLUE]=new SliderRow(this,"Contrast Blue",CONTRAST_BLUE,0,0xff,1,this,layout,3,1);
      sliders[CLOCK]=new SliderRow(this,"Clock",CLOCK,0,0x10e0,1,this,layout,5,2);
      sliders[PHASE]=new SliderRow(this,"Phase",PHASE,0,31,1,this,layout,6,2);
      sliders[H_OFFSET]=new SliderRow(this,"Horizontal Offset",H_OFFSET,0,512,1,this,layout,7,1);
      sliders[V_OFFSET]=new SliderRow(this,"Vertical Offset",V_OFFSET,0,0x80,1,this,layout,8,1);
      saveButton=new ModeButton(this,"Save Changes",SAVE,this,1);
      undoButton=new ModeButton(this,"Undo Changes",UNDO,this,1);
      resetAllButton=new ModeButton(this,"Reset All Modes",RESET_ALL,this,2,"Do you really want to reset all settings to their factory setting?");
      resetModeButton=new ModeButton(this,"Reset this Mode",RESET_MODE,this,2,"Do you really want to reset this mode to its factory setting?");
      saveButton.addMouseListener(clickListener);
      undoButton.addMouseListener(clickListener);
      resetAllButton.addMouseListener(clickListener);
      resetModeButton.addMouseListener(clickListener);

      addToLayout(layout,resetModeButton,1,9,1,1,GridBagConstraints.BOTH,10.0,10.0,GridBagConstraints.EAST);
      addToLayout(layout,resetAllButton,3,9,1,1,GridBagConstraints.BOTH,10.0,10.0,GridBagConstraints.WEST);
      addToLayout(layout,saveButton,0,11,1,1,GridBagConstraints.BOTH,10.0,10.0,GridBagConstraints.WEST);
      addToLayout(layout,undoButton,4,11,1,1,GridBagConstraints.BOTH,10.0,10.0,GridBagConstraints.EAST);
      dialog.add(resetAllButton);
      dialog.add(resetModeButton);
      dialog.add(saveButton);
      dialog.add(undoButton);
      statusLabel=new Label("",Label.CENTER);  
      addToLayout(layout,statusLabel,1,11,3,1,GridBagConstraints.BOTH,10.0,10.0,GridBagConstraints.EAST);
      dialog.add(statusLabel);
      dialog.setLayout(layout);
      dialog.setBackground(SystemColor.scrollbar);
      dialog.setTitle("Video Settings");
      dialog.pack();
      // Closing routes through this frame's setVisible(false), which sends control byte 2 and
      // disposes of the dialog.
      dialog.addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent close) {setVisible(false);}
      });         
    
      // Fills the sliders right away only if the connection was set before the first build;
      // otherwise the sliders stay disabled until updateFromState is called.
      if (connection!=null) updateFromState(connection.videoSettings);
    }
    
    return dialog;
  }
  
  public void setConnection(DecoderState connection) {
    this.connection=connection;
  }
  
  public void setReadOnly(boolean locked) {
    this.locked=locked;
  }
  
  public void updateFromState(VideoSettings videoSettings) {
  	// Before buildDialog there are no sliders or label to update, so the state is dropped.
  	if (dialog==null) return;
  	
  	sliders[BRIGHTNESS].setValue(videoSettings.brightness);
  	sliders[CONTRAST_RED].setValue(videoSettings.contrastRed);
  	sliders[CONTRAST_GREEN].setValue(videoSettings.contrastGreen);
  	sliders[CONTRAST_BLUE].setValue(videoSettings.contrastBlue);
  	// The range is set before the value so the value falls inside it. A clock of 1000 gives a
  	// range of 950 to 1050.
  	sliders[CLOCK].setRange(videoSettings.clock-50,videoSettings.clock+50);
  	sliders[CLOCK].setValue(videoSettings.clock);
  	sliders[PHASE].setValue(videoSettings.phase);
  	sliders[H_OFFSET].setValue(videoSettings.horizontalOffset);
  	sliders[V_OFFSET].setRange(0,videoSettings.verticalOffsetMax);
  	sliders[V_OFFSET].setValue(videoSettings.verticalOffset);
  	// Shows the mode, for example "1024x768 60Hz".
  	statusLabel.setText(videoSettings.width+"x"+videoSettings.height+" "+videoSettings.refreshRate+"Hz");
  	statusLabel.setAlignment(Label.CENTER);
  }
  
  
  public void sendEvent(byte num,short val) {
    // Without a connection the event is silently dropped; an IOException is logged only in verbose
    // mode.
    if (null!=connection) try {connection.sendEvent(num,val);}
       catch (IOException e) {
          if (verbose) log.println("Could not send VideoSettings event\n");
       }
  }
  
  private void addToLayout(GridBagLayout l, Component c,int x, int y, int sx, int sy, int cCol, double wx,double wy,int cAnchor) {
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = x;
    gbc.gridy = y;
    gbc.gridwidth = sx;
    gbc.gridheight = sy;
    gbc.fill = cCol;
    gbc.weightx = wx;
    gbc.weighty = wy;
    gbc.anchor = cAnchor;
    l.setConstraints(c,gbc);
  }


  static class SliderRow implements AdjustmentListener {
  	private Slider slider;
  	private Label label;
  	private ValueLabel vlabel;
  	private byte command;
  	private VideoSettingsFrame owner;
  	private int minLevel;

  	
    /**
     * Only owner1 is used; it must already hold a created dialog, because the label, slider and
     * value label are added to owner1.dialog.
     */
    public SliderRow(VideoSettingsFrame owner, String name, byte command, int min, int max, int pageStep, VideoSettingsFrame owner1,GridBagLayout layout, int line, int minLevel) {
      this.command=command;
      this.owner=owner1;
      this.minLevel=minLevel;
      label=new Label(name,Label.CENTER);
      vlabel=new ValueLabel(this, "n/a",Label.CENTER);
      // The visible amount is 10 and the maximum is raised by 10, so the highest value a user can
      // reach is max. Brightness, for example, gets a scrollbar maximum of 137 and values 0 to
      // 127.
      slider=new Slider(this, Scrollbar.HORIZONTAL,0,10,min,max+10);
      slider.addAdjustmentListener(this);
      // Stays disabled until setValue runs with the frame's level at or above minLevel; nothing in
      // this class disables it again.
      slider.setEnabled(false);
      owner1.addToLayout(layout,label,0,line,1,1,GridBagConstraints.VERTICAL,0.0,0.0,GridBagConstraints.WEST);
      owner1.addToLayout(layout,slider,1,line,3,1,GridBagConstraints.HORIZONTAL,10.0,10.0,GridBagConstraints.CENTER);
      owner1.addToLayout(layout,vlabel,4,line,1,1,GridBagConstraints.VERTICAL,0.0,0.0,GridBagConstraints.EAST);
      owner1.dialog.add(label);
      owner1.dialog.add(slider);
      owner1.dialog.add(vlabel);
    }
  	
  	public void adjustmentValueChanged(AdjustmentEvent evt) {
  		// The cast to short fits every range set here; 0x10e0 is the largest. Each adjustment,
  		// including drags, sends an event at once.
  		// While locked, nothing is sent.
  		if (owner.locked) return;
  		short val=(short)evt.getValue();
			owner.sendEvent(command,val);
			vlabel.setText(Integer.toString(val));
  	}
  	
  	public void setValue(int val) {
  		// Scrollbar.setValue clamps to the current range and fires no AdjustmentEvent, so values
  		// pushed from the decoder are not sent back.
  		slider.setValue(val);
  		vlabel.setText(Integer.toString(val));
  		if ((owner.level)>=minLevel) slider.setEnabled(true);
  	}
  	
  	public void setRange(int min,int max) {
  		slider.setMinimum(min);
  		// Adds the same 10 as the constructor so that max stays reachable despite the visible
  		// amount.
  		slider.setMaximum(max+10);
  	}
  	
  	static class Slider extends Scrollbar {
      public Slider(SliderRow owner2, int orientation, int value, int visible, int min, int max) {
        super(orientation, value, visible, min, max);
      }   
  		public Dimension getPreferredSize() {
  			return new Dimension(200, 16);
  		}
  	}

  	static class ValueLabel extends Label {
      public ValueLabel(SliderRow owner, String text, int alignment) {
        super(text,alignment);
      }
      public Dimension getPreferredSize() {
        return new Dimension(30,16);
      }
    }
    
  	
  }
  
  static class ModeButton extends Button {
  	private VideoSettingsFrame parent;
  	private byte command;
  	private String confirmMessage;
    private int requiredLevel;
  	
  	public ModeButton(VideoSettingsFrame owner, String label, byte command, VideoSettingsFrame parent, int requiredLevel) {
  		super(label);
      this.confirmMessage=null;
      this.command=command;
  		this.parent=parent;
      this.requiredLevel=requiredLevel;
      updateEnabled();
  	}
  	
   	public ModeButton(VideoSettingsFrame owner, String label, byte command, VideoSettingsFrame parent, int requiredLevel, String confirmMessage) {
  		super(label);
      this.confirmMessage=null;
      this.command=command;
  		this.parent=parent;
      this.confirmMessage=confirmMessage;
      this.requiredLevel=requiredLevel;
      updateEnabled();
  	}
  	
    private void updateEnabled() {
    	// Evaluated only in the constructors, so a button keeps the enabled state it got from the
    	// level at build time.
    	if (parent.level<requiredLevel) {
        setEnabled(false);
      } else {
      	setEnabled(true);
      }
    }
    
  	
  	
  	public byte getCommand() {
  		return command;
  	}
  	
  	public String getConfirmMessage() {
  		return confirmMessage;
  	}
  }
  
  class ButtonListener extends MouseAdapter {
    ButtonListener(VideoSettingsFrame owner) {}
    public void mouseClicked(MouseEvent evt) {
      ModeButton button=(ModeButton)evt.getSource();
      // A locked frame ignores clicks before any confirmation is shown.
      if (locked) return;
      if (button.getConfirmMessage()!=null) {
        ConfirmDialog conf=new ConfirmDialog(button.getConfirmMessage(),"Confirmation",true,true);
        // The modal dialog blocks here until OK, Cancel or closing hides it; confirmed is read
        // only after that.
        conf.show();
        boolean confirmed=conf.confirmed;
        conf.dispose();
      if (!confirmed) return;
      }
      // Buttons send their command with the value 0.
      if (null!=connection) try {connection.sendEvent(button.getCommand(),(short)0);} 
        catch (IOException e) {if (verbose) log.println("Could not send VS event\n");}
    }
  }
  
}
