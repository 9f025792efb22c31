/*
 * Shows image files in a viewer task with a scrollable toolbar. viewImage loads strings, icons,
 * the file list and saved settings, then loops: it handles a key, redraws, and waits, until exit
 * or minimize. All state is static and is shared with an animation thread, started by the
 * constructor, that swaps GIF frames into image; stopAnimation therefore runs before image or
 * gifDecoder is replaced. Every load goes through loadImage, which picks a decoder by extension,
 * applies rotation and zoom, and calls updateImageLayout to set the view box, panning and enabled
 * buttons. Layout mode and the photo counter persist in a record store.
 */
package Centurion.viewer;

import Centurion.fm.AltFileSystem;
import Centurion.fm.App;
import Centurion.fm.PrimaryFileSystem;
import Centurion.fm.Resources;
import Centurion.fm.Screen;
import Centurion.fm.Tasks;
import Centurion.fm.Ui;
import Centurion.lib.ImageUtil;
import Centurion.lib.Text;
import Centurion.lib.bmp.BmpDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordStore;

public final class ImageViewer implements Runnable {
  /**
   * Index 0 holds the application icon scaled to one line height for the title bar. Indices 1 to
   * 16 hold the 16x16 tiles cut in order from icons_1.png.
   */
  private static Image[] toolIcons;
  /**
   * Disabled look of a button. loadIcons fills only the twelve slots listed there, which covers
   * the slot of every buttonEnabled flag that can be false.
   */
  private static Image[] toolIconsOff;
  /**
   * Four 5x9 tiles. Tiles 0 and 1 are the left and right scroll arrows; drawToolbar draws 2 and 3
   * in their place when that arrow cannot scroll any further.
   */
  private static Image[] arrowIcons;
  private static String[] texts;
  /**
   * Paths of the files to browse. Only indices below fileCount are live, and MAX_FILES bounds both
   * loadFileList and addCurrentFile.
   */
  private static String[] fileList;
  private static int fileCount;
  /**
   * Holds the base name of the current file after loadImage. capturePhoto sets it to a photo name,
   * and saveImage sets it to the full path it writes.
   */
  private static String fileName;
  private static int fileIndex;
  /**
   * What paintImage draws: a decoded file, the current GIF frame, a rotated or scaled copy, or the
   * text strip built by renderMessage.
   */
  private static Image image;
  /**
   * Non-null while the view shows text instead of a picture. updateImageLayout then disables zoom
   * and rotate, and drawScreen leaves the size box empty.
   */
  private static String message;
  private static boolean exitRequested;
  /**
   * Set for any .gif and cleared again when it has fewer than two frames, so it is true only while
   * the run thread is meant to step frames.
   */
  private static boolean animating;
  private static int frameCount;
  /**
   * Index of the frame shown in image. run advances it and wraps from frameCount - 1 back to 0.
   */
  private static int frameCursor;
  /**
   * Size of the image box, set by computeViewArea from the layout and from whether the image
   * overflows it.
   */
  private static int viewWidth;
  private static int viewHeight;
  private static int imageWidth;
  private static int imageHeight;
  /**
   * Top-left corner at which paintImage draws image. Negative offsets relative to the box show the
   * middle of an image larger than the box.
   */
  private static int drawX;
  private static int drawY;
  /**
   * Net pan distance since the last layout. panImage adds the pixels moved, and drawScreen uses
   * the total to place the slider knobs.
   */
  private static int panX;
  private static int panY;
  private static boolean canPanX;
  private static boolean canPanY;
  /**
   * Angle in degrees, changed in steps of zoomStep and kept between 0 and 350 by the rotate
   * buttons.
   */
  private static int rotation;
  /**
   * Percent added to each side when the image is loaded. At 20 a 100x50 picture becomes 120x60; at
   * -20 it becomes 80x40.
   */
  private static int zoomLevel;
  private static int zoomStep;
  /**
   * Slot under the cursor: 0 is the left arrow, buttonCount is the right arrow, and 1 to
   * buttonCount - 1 are the visible buttons, whose function number is selectedButton +
   * scrollOffset.
   */
  private static int selectedButton;
  /**
   * Pressed looks for the left arrow [0], any middle button [1] and the right arrow [2].
   */
  private static boolean[] buttonPressed;
  /**
   * Indexed by function number minus one, so function 9 (zoom in) checks buttonEnabled[8].
   * drawToolbar and handleKey both rely on this mapping.
   */
  private static boolean[] buttonEnabled;
  /**
   * Selects which empty-list text loadImage shows: texts[7] after the last file was taken out of
   * the list, texts[6] otherwise.
   */
  private static boolean removedFromList;
  /**
   * Cached result of canWriteFolder, used to re-enable save and delete after renderMessage has
   * cleared them.
   */
  private static boolean canWrite;
  /**
   * Loop condition of run. stopAnimation and resetState clear it, and the constructor sets it
   * again.
   */
  private static boolean running;
  private static Thread animThread;
  private static GifDecoder gifDecoder;
  /**
   * Upper bound on buttonCount. At 17 all 16 functions are visible at once and neither arrow can
   * scroll. It also sizes toolIcons and is passed to Text.loadLines.
   */
  private static final int MAX_BUTTONS = 17;
  private static final int MAX_FILES = 200;
  private static boolean compactLayout;
  /**
   * Index of the right arrow, so buttonCount - 1 function buttons fit between the two arrows.
   */
  private static int buttonCount;
  /**
   * Number of functions scrolled past on the left, from 0 up to 17 - buttonCount, which keeps the
   * last visible function at most 16.
   */
  private static int scrollOffset;
  /**
   * Top of the toolbar: below the title bar in the normal layout, 2 pixels from the top in the
   * compact one.
   */
  private static int menuY;
  /**
   * While false, updateZoomButtons leaves the zoom and rotate flags as they are. The layout toggle
   * and the error recovery in loadImage clear it around updateImageLayout.
   */
  private static boolean layoutReady;
  /**
   * Appended to photo names and incremented for each capture. It is saved with the layout flag, so
   * numbering continues across sessions.
   */
  private static int photoCounter;
  /**
   * Skin version the arrow tiles were tinted for.
   */
  private static int cachedVersion;
  
  /**
   * Each instance starts a new thread at priority 4 that runs run over the shared static fields.
   * running is set first so the loop does not end at once.
   */
  public ImageViewer(){
	running = true;
	animThread = new Thread(this);
    animThread.setPriority(4);
    animThread.start();
  }
  
  /**
   * Which branch runs depends on the viewer's minimize and reopen flags. With neither set,
   * everything is loaded and initialised; with both set, only the file list and button states are
   * rebuilt from the new selection; with just one set, only the write permission is checked again.
   * The method does not return until exit or minimize, and then the file manager directory is
   * reloaded so deleted or saved files appear there.
   */
  public static final void viewImage() throws Exception {
	System.gc();
	Ui.drawTitle(false, 1, 1, Screen.width - 2, App.icons[0], App.title, Screen.width - 10);
	
    // The progress bar appears only on a fresh open, where icons and the list also have to be
    // loaded.
    if(!App.minimizeFlags[1] & !App.reopenFlags[1]) Ui.drawProgress(true, App.appName, 12, 3);
    loadStrings();
    
    // Without the text lines the viewer cannot label its dialogs, so it reports the failure and
    // returns before any state is set up.
    if(texts == null) {
      Ui.drawProgress(false, App.appName, 12, 3);
      App.showMessage(App.strings[51], App.strings[74], false, false, false, true); 
      System.gc();
      return;
    }
    
    if(!App.minimizeFlags[1] & !App.reopenFlags[1]) {
        Ui.drawProgress(true, App.appName, 12, 6);
        loadIcons();
        
        if(toolIcons == null | arrowIcons == null) {
            Ui.drawProgress(false, App.appName, 12, 6);
            App.showMessage(App.strings[51], App.strings[74], false, false, false, true);
            System.gc();
            return;
        }
        
        Ui.drawProgress(true, App.appName, 12, 9);
        loadFileList();
        Ui.drawProgress(true, App.appName, 12, 12);
        initViewer();
        initButtonStates();
    }
    else
    
    if(App.minimizeFlags[1] & App.reopenFlags[1]) {
      // Reopening keeps icons, settings and layout and takes only the new selection, starting
      // again at its first file with no zoom or rotation.
      loadFileList();
      fileIndex = 0;
      initButtonStates();
      zoomLevel = 0;
      rotation = 0;
    }
    else {
      // Restoring a minimized viewer only recomputes save and delete from App.currentPath, which
      // canWriteFolder reads again here.
      buttonEnabled[0] = canWriteFolder();
      buttonEnabled[1] = buttonEnabled[0];
      canWrite = buttonEnabled[0];
    }
    
    App.refreshState();
    
    // Arrow icons are tinted with a skin colour, so they are rebuilt when the skin version has
    // changed.
    if(cachedVersion != App.skinVersion) loadArrowIcons();
    
        // In the branch with one flag set, the kept zoom and rotation are applied again to a fresh
        // decode of the file at fileIndex.
        loadImage();
        App.minimizeFlags[1] = false;
        App.reopenFlags[1] = false;
        Tasks.minimized[1] = false;
        System.gc();
        
        
        
    try {
      		      
	  // A key is handled only if it was not consumed elsewhere. The size is read again on each
	  // pass because handleKey or the animation thread may have replaced image.
	  for (;;) {
		  if((Screen.key != 0) & !App.keyConsumed) handleKey();
	      imageWidth = image.getWidth();
	      imageHeight = image.getHeight();
	      
	      // The exit and minimize buttons only set flags, so this check comes after handleKey and
	      // stops the animation thread before leaving the loop.
	      if(exitRequested | App.minimizeFlags[1]) {
	    	stopAnimation();
	        break;
	      }
	      
	      System.gc();
	      drawScreen(true, true);
	      paintImage();
	      // Blocks until the next key, repainting GIF frames meanwhile.
	      waitForKeys();
	   }  
    }
    catch(OutOfMemoryError e) {
    	// Both handlers hide the message, alert and close. close clears Tasks.running[1], so the
    	// close further down returns at once and only the window level is lowered.
    	clearMessage();
    	App.showAlert(App.strings[4], App.strings[75], false, true, false, true);
        close();
    }
    catch(Exception e) {
    	clearMessage();
    	App.showAlert(App.strings[4], App.strings[75], false, true, false, true);
        close();
    }
	      
    // A minimized viewer keeps all its state for the restore branches above; only the pressed look
    // of the minimize button is cleared.
    if(App.minimizeFlags[1]) {
      buttonPressed[1] = false;
      Tasks.minimized[1] = true;
    }
    else {
      close();
      if(App.windowLevel > 4) App.windowLevel--;
    }
    
    if(App.currentPath.length() > 0) App.reloadDirectory(true);
    System.gc();
  }
  
  /**
   * resetState also writes the settings record, so layout mode and the photo counter survive. A
   * viewer that is already closed is left as it is, so the reset counter is not written over them.
   */
  public static final void close() throws Exception {
    if(!Tasks.running[1]) return;
    resetState();
    Tasks.running[1] = false;
    Tasks.minimized[1] = false;
  }
  
  /**
   * Returns once a key is held that handleKey should act on. With key repeat on, a held key other
   * than fire or 5 returns after a first pause of about 16 half-delays (roughly 800 ms at
   * App.delay 100), then once per delay. Fire and 5 must be released and pressed again. The
   * animation frame is painted on every wait, so a GIF keeps playing while the viewer idles.
   */
  private static final void waitForKeys() throws Exception {
	if(App.keyRepeat & (Screen.key != App.keyFire) & (Screen.key != Canvas.KEY_NUM5)) {
	  if(animating) paintImage();
      Ui.repaint();
      
      // repeatActive separates the first pause of a held key from the faster repeats that follow.
      // The last loop clears it as soon as no key is held.
      if(!App.repeatActive) {
    	int i = 0;
    	  
    	for (;;) {  
    	  Thread.sleep(App.delay/2);
    	  if((Screen.key == 0) | (i == 16)) {
    		App.repeatActive = true;
    		break;
          }
          i++;
    	} 
      }
      else
        Thread.sleep(App.delay);
	}
	else {
	  // Without repeat, or for fire, the key has to be released first, so one press triggers one
	  // action.
	  while (Screen.key != 0){
        if(animating) paintImage();
        Ui.repaint();
        Thread.sleep(App.delay/2);
      } 
	}
	
    // keyConsumed is cleared only when a new key arrives, which lets the main loop pass that key
    // to handleKey.
    for (;;) {
      if(animating) paintImage();
      Ui.repaint();
      Thread.sleep(App.delay/2);
      
      if(Screen.key != 0) {
    	App.keyConsumed = false;
        break;
      }  
      else
      	App.repeatActive = false;
    }
  }
  
  /**
   * Animation thread body: it sleeps for the current frame's delay, steps frameCursor cyclically
   * and publishes the frame in image, giving 0, 1, 2, 0 with three frames. The interrupt from
   * stopAnimation lands in the sleep and is swallowed like any other exception, after which
   * running is checked again.
   */
  public final void run() {
    while (running) {
        try {
            Thread.sleep(gifDecoder.getDelay(frameCursor));
            if(frameCursor == frameCount - 1) frameCursor = -1;
            frameCursor++;
            image = gifDecoder.getFrame(frameCursor);
        } catch (Exception e) {}
    }
  }
  
  /**
   * The constructor sets running again and starts a fresh animation thread, so a thread that is
   * still running, as after a load that restarted it, is kept.
   */
  private static final void restartAnimation() {
    if(animating & !running) new ImageViewer();
  }
  
  /**
   * Clearing running ends the animation loop at its next check. The thread is woken from its frame
   * delay and waited for, so it has ended before the caller replaces image or gifDecoder.
   */
  private static final void stopAnimation() {
    if(animating)	{
      running = false;
      try {
    	animThread.interrupt();
    	animThread.join();
      }
      catch(Exception e) {}
    }
  }
  
  /**
   * Left and right move the cursor over buttonCount + 1 slots with wrap-around, and fire acts on
   * the slot under it. For a middle slot the function is selectedButton + scrollOffset, so with
   * scrollOffset 5 the third visible button is function 8, the layout toggle. Functions that check
   * a buttonEnabled flag do nothing while it is false.
   */
  private static final void handleKey() throws Exception {
    if(Screen.key == App.keyLeft | Screen.key == Canvas.KEY_NUM4) {
      selectedButton--;
      if(selectedButton < 0) selectedButton = buttonCount;
    }

    if(Screen.key == App.keyRight | Screen.key == Canvas.KEY_NUM6) {
      selectedButton++;
      if(selectedButton > buttonCount) selectedButton = 0;
    }
    
    if(Screen.key == App.keyFire | Screen.key == Canvas.KEY_NUM5){
      /* Управление прокруткой панели */  
      if(selectedButton == 0 & scrollOffset <= 16 - buttonCount) {
        // The left arrow scrolls only while scrollOffset is at most 16 - buttonCount, so after the
        // increment the last visible button is at most function 16. When it cannot scroll, no
        // other branch matches slot 0.
        buttonPressed[0] = true;
        drawToolbar(true);
        Ui.repaint();
        Thread.sleep(App.delay*4);
        scrollOffset++;
        buttonPressed[0] = false;
        return;
      }
        else	  
      if(selectedButton == buttonCount & scrollOffset > 0) {
        // The right arrow undoes one left scroll, down to offset 0.
        buttonPressed[2] = true;
        drawToolbar(true);
        Ui.repaint();
        Thread.sleep(App.delay*4);
        scrollOffset--;
        buttonPressed[2] = false;
        return;
      }
      else	
      /* Сохранить изображение */    
      if(selectedButton > 0 & selectedButton < buttonCount & (selectedButton + scrollOffset) == 1 & buttonEnabled[0]) {
    	// The animation is stopped so the frame being saved does not change during the dialog and
    	// encoding. restartAnimation then starts a thread only if none is running, since loadImage
    	// inside saveImage may already have started one.
    	stopAnimation();
        buttonPressed[1] = true;
        drawScreen(false, false);
        paintImage();
        saveFileDialog();
        buttonPressed[1] = false;
        restartAnimation();
        return;
      }
      else  
      /* Удалить изображение */   
      if(selectedButton > 0 & selectedButton < buttonCount & (selectedButton + scrollOffset) == 2 & buttonEnabled[1]) {
        buttonPressed[1] = true;  
    	stopAnimation();
        drawScreen(false, false);
        paintImage();
        
        // On cancel only the animation is restarted. On confirm the file is deleted, and loadImage
        // restarts the animation itself when the next file is a GIF.
        if(App.confirm(App.strings[33], App.strings[29] + " " + App.strings[35] + " " + fileName + " " + App.strings[36], true)) {
          showBusy();
          boolean success;
          
          // A failed delete keeps the list as it is and reloads the same file. A success takes the
          // file out of the list and shows whatever removeFileFromList left at fileIndex.
          if(App.fileApi == 1)
            success = AltFileSystem.delete(fileList[fileIndex]);
          else
            success = PrimaryFileSystem.delete(fileList[fileIndex]);
          
          if(!success) {
            App.showAlert(App.strings[4], App.strings[38], false, true, false, true);
            loadImage();
          }
          else {
            zoomLevel = 0;
            rotation = 0;
            removeFileFromList();
            loadImage();
          }
        }
        else
          restartAnimation();
        
        buttonPressed[1] = false;
        return;
      }
      else
      if(selectedButton > 0 & selectedButton < buttonCount & (selectedButton + scrollOffset) == 3) {
        // Exit redraws the screen with the selection marker only at window level 4 or below.
        // exitRequested then makes the main loop stop the animation and leave.
        buttonPressed[1] = true;
        if(App.windowLevel > 4) {
          drawScreen(true, false);
          				}
        else {
          drawScreen(true, true);
         				}
        paintImage();
        Ui.repaint();
        exitRequested = true;
        return;
      } 
      else 
      /* Панорамировать изображение */	
      if(selectedButton > 0 & selectedButton < buttonCount & (selectedButton + scrollOffset) == 4 & buttonEnabled[3]) {
    	// Pan mode runs its own key loop until fire is pressed again, with the animation paused
    	// meanwhile.
    	stopAnimation();
        panImage();
        restartAnimation();
        return;
      }
      else	
      /* Предыдущее изображение */   
      if(selectedButton > 0 & selectedButton < buttonCount & (selectedButton + scrollOffset) == 5 & buttonEnabled[4]) {
        // Previous wraps from the first file to the last. Rotation and zoom are reset because they
        // belong to the file being left.
        stopAnimation();
        flashButton();
        fileIndex--;
        if(fileIndex < 0) 
          fileIndex = fileCount - 1;
        rotation = 0;
        zoomLevel = 0;
        
        loadImage();
        return;
      }
      else	
      /* Следующее изображение */    
      if(selectedButton > 0 & selectedButton < buttonCount & (selectedButton + scrollOffset) == 6 & buttonEnabled[5]) {
        // Next wraps from the last file back to the first, with the same reset.
        stopAnimation();
        flashButton();
        fileIndex++;
        if(fileIndex > fileCount - 1) 
          fileIndex = 0;
        rotation = 0;
        zoomLevel = 0;
        
        loadImage();
        return;
      }
       else	
      /* Удалить из списка */    
      if(selectedButton > 0 & selectedButton < buttonCount & (selectedButton + scrollOffset) == 7 & buttonEnabled[6]) {
        // Removes the entry from the list only; the file on disk stays. removedFromList makes an
        // emptied list show texts[7].
        stopAnimation();
        flashButton();
        removeFileFromList();
        removedFromList = true;
        zoomLevel = 0;
        rotation = 0;
        
        loadImage();
        return;
  	  }
      else	 
      /* Переключить режим просмотра */    
      if(selectedButton > 0 & selectedButton < buttonCount & (selectedButton + scrollOffset) == 8) {
        // The toggle changes menuY and the geometry used by every drawing method. A shown message
        // is rebuilt because its background colour depends on the layout. layoutReady is cleared
        // so that recomputing the view keeps the current zoom and rotate flags. The image itself
        // is not reloaded.
        flashButton();
        
        if(compactLayout) {
          compactLayout = false;
          menuY = 6 + Screen.lineHeight;
         			   }
        else {
          compactLayout = true;
          menuY = 2;
          					}
        
        if(message != null) renderMessage();
        layoutReady = false;
        updateImageLayout();
        layoutReady = true;
      }
       else	
      /* Увеличить на 10% */    
      if(selectedButton > 0 & selectedButton < buttonCount & (selectedButton + scrollOffset) == 9 & buttonEnabled[8]) {
        // Zoom is applied by reloading the file and scaling it once by the total zoomLevel. Three
        // presses give zoomLevel 30, and a 100 px side becomes 130 px.
        flashButton();
        zoomLevel += zoomStep;
        
        loadImage();
        return;
      }
       else	
      /* Уменьшить на 10% */    
      if(selectedButton > 0 & selectedButton < buttonCount & (selectedButton + scrollOffset) == 10 & buttonEnabled[9]) {
        flashButton();
        zoomLevel -= zoomStep;
        
        loadImage();
        return;
      }
       else	
      /* Повернуть налево */    
      if(selectedButton > 0 & selectedButton < buttonCount & (selectedButton + scrollOffset) == 12 & buttonEnabled[11]) {
        // Rotation uses zoomStep as its angle step, so one press turns 10 degrees; going below 0
        // jumps to 350.
        flashButton();
        rotation -= zoomStep;
        if(rotation < 0) 
          rotation = 350;
        
        loadImage();
        return;
      }
       else	
      /* Повернуть направо */    
      if(selectedButton > 0 & selectedButton < buttonCount & (selectedButton + scrollOffset) == 13 & buttonEnabled[12]) {
        // 360 wraps to 0, so rotation stays within 0 to 350.
        flashButton();
        rotation += zoomStep;
        if(rotation >= 360) 
          rotation = 0;
        
        loadImage();
        return;
      }
       else	
      /* Фотографировать */    
       if(selectedButton > 0 & selectedButton < buttonCount & (selectedButton + scrollOffset) == 14 & buttonEnabled[13]) {
        // The camera is opened only when neither task 0 nor task 2 is running. The alert path
        // restarts the animation itself, while capturePhoto ends with loadImage.
        stopAnimation();
        
        if(!Tasks.running[0] & !Tasks.running[2]) {
          flashButton();
          capturePhoto();
          return;
        }
        else {
          /* Камера недоступна */
          buttonPressed[1] = true;
          drawToolbar(false);
          App.showAlert(App.strings[51], texts[13], false, false, false, true);
          buttonPressed[1] = false;
          restartAnimation();
      		}
       }
      else
    	if(selectedButton > 0 & selectedButton < buttonCount & (selectedButton + scrollOffset) == 15) {
          // Minimize only sets the flag. The main loop then leaves without closing, so the state
          // survives for the restore branches of viewImage.
          buttonPressed[1] = true;
          if(App.windowLevel > 4) {
            drawScreen(true, false);
            					}
          else {
            drawScreen(true, true);
           					}
          paintImage();
          Ui.repaint();
          App.minimizeFlags[1] = true;
          return;
        }
      else	
      /* О программе ... */    
      if(selectedButton > 0 & selectedButton < buttonCount & (selectedButton + scrollOffset) == 16) {
        // The animation is paused while the about text is shown and restarted afterwards.
        stopAnimation();
        
        buttonPressed[1] = true;
        drawScreen(false, false);
        paintImage();
        App.showText(App.strings[67], getAboutText());
        buttonPressed[1] = false;
        restartAnimation();
      }   
    }
  }
  
  /* Панорамирование изображения */
  private static final void panImage() throws Exception {
    // Pan mode. While a direction key is held, the image moves one pixel per redraw at first,
    // adding one pixel to the step every ten redraws. It stops before the edge on that side would
    // enter the box. Down and right move the image up and left to reveal its lower and right
    // parts. Fire, pressed after the opening press was released, leaves the mode.
    int boxX;
    int boxY;
    boolean openingKeyHeld = true;
    buttonPressed[1] = true;
    
    // This box origin has to match the one computed in drawScreen, computeImagePosition and
    // paintImage.
    if(!compactLayout) {
      boxX = 6;
      boxY = 6 + Screen.lineHeight + toolIcons[1].getHeight() + 13;
    }
    else {
      boxX = 0;
      boxY = toolIcons[1].getHeight() + 9;
    }
    
    for (;;) {
      // openingKeyHeld starts true and turns false only once no key is held. The fire press that
      // opened pan mode therefore cannot close it at once.
      if(Screen.key == 0) openingKeyHeld = false;  
      // Reset on each pass, so speed builds up only during one continuous hold: values 10 to 19
      // give step 1, and 20 to 29 give step 2.
      int stepMultiplier = 10;
        
      /* Вниз */ 
      if((Screen.key == App.keyDown | Screen.key == Canvas.KEY_NUM8) & canPanY) {
        // Moving down is possible only while the bottom edge of the image lies below the bottom of
        // the box. The inner loop stops before a step would bring it to or above that line.
        if(drawY + imageHeight > boxY + viewHeight) {
          do {
            int step = stepMultiplier/10;
            if(drawY + imageHeight - step <= boxY + viewHeight)
              break;
            drawY -= step;
            panY += step;
            drawScreen(true, true);
           	paintImage();
        	Ui.repaint(); 
            stepMultiplier++;
          } while (Screen.key != 0);
        }
      }
      
      /* Вверх */  
      if((Screen.key == App.keyUp | Screen.key == Canvas.KEY_NUM2) & canPanY) {
        // Up mirrors down and is possible only while the top edge is above the box top. Right and
        // left below do the same horizontally.
        if(drawY < boxY) {
          do {
            int step = stepMultiplier/10;
            if(drawY + step >= boxY)
              break;
            drawY += step;
            panY -= step;
            drawScreen(true, true);
           	paintImage();
        	Ui.repaint(); 
            stepMultiplier++;
          } while (Screen.key != 0);
        }
      }
             
      /* Вправо */  
      if((Screen.key == App.keyRight | Screen.key == Canvas.KEY_NUM6) & canPanX) {
        if(drawX + imageWidth > boxX + viewWidth) {
          do {
            int step = stepMultiplier/10;
            if(drawX + imageWidth - step <= boxX + viewWidth)
              break;
            drawX -= step;
            panX += step;
            drawScreen(true, true);
           	paintImage();
            Ui.repaint();
            stepMultiplier++;
          } while (Screen.key != 0);
        }
      }
      
      /* Влево */  
      if((Screen.key == App.keyLeft | Screen.key == Canvas.KEY_NUM4) & canPanX) {
        if(drawX < boxX) {
          do {
            int step = stepMultiplier/10;
            if(drawX + step >= boxX)
              break;
            drawX += step;
            panX -= step;
            drawScreen(true, true);
           	paintImage();
        	Ui.repaint();
            stepMultiplier++;
          } while (Screen.key != 0);
        }
      }
      /* Выход */
      if((Screen.key == App.keyFire | Screen.key == Canvas.KEY_NUM5) & !openingKeyHeld) {
        buttonPressed[1] = false;
        return;
      }
      
      // Redraws even with no key held, so this loop keeps drawing until fire ends it.
      drawScreen(true, true);
      paintImage();
      Ui.repaint();
    }
  }
  
  /* Подсветить нажатую кнопку */	
  private static final void flashButton() throws Exception {
    // Shows the middle button pressed for four delays, the visual feedback given before a function
    // runs.
    buttonPressed[1] = true;
    drawToolbar(true);
    Ui.repaint();
    Thread.sleep(App.delay*4);
    buttonPressed[1] = false;
  }
  
  /**
   * Redraws the window chrome without the image, which paintImage draws afterwards. active goes to
   * the title bar and drawSelection to the toolbar. The compact layout draws only a black
   * background and the toolbar.
   */
  private static final void drawScreen(boolean active, boolean drawSelection) throws Exception {
    if(!compactLayout) {
      Ui.drawPanel(0, 0, Screen.width - 1, Screen.height - (6 + Screen.lineHeight));
      Ui.drawTitle(active, 1, 1, Screen.width - 2, toolIcons[0], App.appName, Screen.width - 10);
      drawToolbar(drawSelection);
      Ui.drawBox(6, 6 + Screen.lineHeight + toolIcons[1].getHeight() + 13, Screen.width - 12, Screen.height - ((Screen.lineHeight*2 + 14) + 7) - (6 + Screen.lineHeight + toolIcons[1].getHeight() + 13), true);
      
      /* Имя файла */
      App.textWidth = Text.stringWidth(Screen.font, "0000x0000", 1);
      // The size box is made wide enough for "0000x0000", and the name box takes the remaining
      // width.
      Ui.drawBox(6, Screen.height - (Screen.lineHeight*2 + 14), Screen.width - 18 - App.textWidth, Screen.lineHeight + 2, true);
      Screen.graphics.setColor(App.colors[0][0], App.colors[0][1], App.colors[0][2]);
      Screen.graphics.fillRect(6, Screen.height - (Screen.lineHeight*2 + 14), Screen.width - 18 - App.textWidth, Screen.lineHeight + 2);
      
      /* Размер */
      Ui.drawBox(Screen.width - 18 - App.textWidth + 12, Screen.height - (Screen.lineHeight*2 + 14), App.textWidth, Screen.lineHeight + 2, true);
      
      if(fileCount != 0) {
        Text.draw(Screen.graphics, Screen.font, fileName, 8, Screen.height - (Screen.lineHeight*2 + 13), 0, Screen.width - 14 - App.textWidth);
      }
      // While a message is shown the size text is skipped, since image then holds the text strip.
      if(message == null) {
        Text.draw(Screen.graphics, Screen.font, imageWidth + "x" + imageHeight, Screen.width - 18 - App.textWidth + 14, Screen.height - (Screen.lineHeight*2 + 13), 0, Screen.width - 4);
      }
      
      /* Панорамирование влево-вправо */   
      if(canPanX) {
        // The knob width shrinks with the overflow. With viewWidth 100 and imageWidth 250 it is
        // 100 - 150/2 = 25, and its x is 6 + 37 + panX/(150/75), so panX from about -75 to 75
        // moves it from x 6 to x 80.
        int sliderY = 6 + Screen.lineHeight + toolIcons[1].getHeight() + 13 + viewHeight;
        int sliderWidth = viewWidth - (imageWidth - viewWidth)/(imageWidth/viewWidth);
        
        /* Трек */    
        Screen.graphics.setColor(App.colors[5][0], App.colors[5][1], App.colors[5][2]);
        Screen.graphics.fillRect(6, sliderY, viewWidth, (Screen.lineHeight/3)*2);
        
        /* Ползунок */   
        Ui.drawPanel(6 + (viewWidth - sliderWidth)/2 + panX/((imageWidth - viewWidth)/(viewWidth - sliderWidth)), sliderY + 2, sliderWidth, (Screen.lineHeight/3)*2 - 3);
      }
      
      /* Панорамирование вверх-вниз */    
      if(canPanY) {
        // Same scheme vertically, with the track along the right edge of the box.
        int sliderX = Screen.width - (Screen.lineHeight/3)*2 - 6;
        int sliderY = 6 + Screen.lineHeight + toolIcons[1].getHeight() + 13;
        int sliderHeight = viewHeight - (imageHeight - viewHeight)/(imageHeight/viewHeight);
        
        Screen.graphics.setColor(App.colors[5][0], App.colors[5][1], App.colors[5][2]);
          
        /* Трек */   
        Screen.graphics.fillRect(sliderX, sliderY, (Screen.lineHeight/3)*2, viewHeight);
          
        /* Ползунок */   
        Ui.drawPanel(sliderX + 1, sliderY + (viewHeight - sliderHeight)/2 + panY/((imageHeight - viewHeight)/(viewHeight - sliderHeight)), (Screen.lineHeight/3)*2 - 2, sliderHeight);
      }
    }
    else {
      Screen.graphics.setColor(0x000000);
      Screen.graphics.fillRect(0, 0, Screen.width, Screen.height - (6 + Screen.lineHeight));
      drawToolbar(drawSelection);
    }
  }
  
  /* Рисовать панель кнопок */
  private static final void drawToolbar(boolean drawSelection) {
    // Lays out buttonCount + 1 slots, each the icon width plus 5, centred on the screen: left
    // arrow, buttonCount - 1 function buttons starting at scrollOffset, then the right arrow. The
    // left arrow scrolls forward, so its dimmed tile shows once scrollOffset reaches 17 -
    // buttonCount; the right arrow scrolls back, so its dimmed tile shows at offset 0. Both are
    // dimmed when all 16 functions fit.
    int toolIconW = toolIcons[1].getWidth();
    int toolIconH = toolIcons[1].getHeight();
    // With a 240 px screen, 16 px icons and buttonCount 10, the 11 slots of 21 px make the row
    // start at 2 + (240 - 231)/2 = 6.
    int xPos = 2 + (Screen.width - ((toolIconW + 5) * (buttonCount + 1)))/2;
                 
    Ui.drawPanel(0, menuY - 1, Screen.width, toolIconW + 6 + 1);
    
    if(!compactLayout) {
      Ui.drawLine(0, menuY - 2, Screen.width);
      Ui.drawLine(0, menuY + toolIconW + 6, Screen.width);
    }
    
    /* Крайняя левая */
    if(buttonCount == MAX_BUTTONS | scrollOffset == MAX_BUTTONS - buttonCount) 
      Screen.graphics.drawImage(arrowIcons[2], xPos + (toolIconW - arrowIcons[0].getWidth())/2, menuY + 2 + (toolIconH - arrowIcons[0].getHeight())/2, Graphics.TOP | Graphics.LEFT);
    else
      Screen.graphics.drawImage(arrowIcons[0], xPos + (toolIconW - arrowIcons[0].getWidth())/2, menuY + 2 + (toolIconH - arrowIcons[0].getHeight())/2, Graphics.TOP | Graphics.LEFT);
    
    // The arrow frame shows pressed while buttonPressed[0] is set, and the selection icon is drawn
    // inside it only when drawSelection is true.
    Ui.drawBox(xPos, menuY + 2, toolIconW + 1, toolIconH + 1, buttonPressed[0]);
    
    if(selectedButton == 0 & drawSelection) 
      Screen.graphics.drawImage(App.icons[5], xPos + (toolIconW + 1 - App.icons[5].getWidth())/2, menuY + 2 + (toolIconH + 1 - App.icons[5].getHeight())/2, Graphics.TOP | Graphics.LEFT);
      
    xPos += toolIconW + 6;
    
    /* Кнопки */    
    int[] iconSlot = {1, 11, 12, 15 ,6 ,7 ,10 ,8 ,2 ,3 ,14 ,4 ,5 ,13 ,16 ,9};
    // iconSlot is indexed by function number minus one, so function 1 (save) uses tile 1 and
    // function 14 (camera) uses tile 13. A cleared buttonEnabled flag takes the same slot from
    // toolIconsOff.
    int buttonNumber = 1;
    
    for (int i = 0;i <= buttonCount - 2; i++) {	
      if(buttonEnabled[i + scrollOffset])
        Screen.graphics.drawImage(toolIcons[iconSlot[i + scrollOffset]], xPos, menuY + 3, Graphics.TOP | Graphics.LEFT);
      else
        Screen.graphics.drawImage(toolIconsOff[iconSlot[i + scrollOffset]], xPos, menuY + 3, Graphics.TOP | Graphics.LEFT);
      
      /* Выбранная кнопка */    
      if(selectedButton > 0 & selectedButton < buttonCount & selectedButton == buttonNumber) {
        Ui.drawBox(xPos - 1, menuY + 2, toolIconW + 1, toolIconH + 1, buttonPressed[1]);
        if(drawSelection) Screen.graphics.drawImage(App.icons[5], xPos + (toolIconW + 1 - App.icons[5].getWidth())/2, menuY + 2 + (toolIconH + 1 - App.icons[5].getHeight())/2, Graphics.TOP | Graphics.LEFT);
      }
      xPos += toolIconW + 5;
      buttonNumber++;
    }
    
    xPos--;
    
    /* Крайняя правая */
    if(buttonCount == MAX_BUTTONS | scrollOffset == 0) 
      Screen.graphics.drawImage(arrowIcons[3], xPos + 1 + (toolIconW - arrowIcons[1].getWidth())/2, menuY + 2 + (toolIconH - arrowIcons[1].getHeight())/2, Graphics.TOP | Graphics.LEFT);
    else
      Screen.graphics.drawImage(arrowIcons[1], xPos + 1 + (toolIconW - arrowIcons[1].getWidth())/2, menuY + 2 + (toolIconH - arrowIcons[1].getHeight())/2, Graphics.TOP | Graphics.LEFT);
    
    // The right arrow uses buttonPressed[2] and is selected at slot buttonCount.
    Ui.drawBox(xPos, menuY + 2, toolIconW + 1, toolIconH + 1, buttonPressed[2]);
    
    if(selectedButton == buttonCount & drawSelection) 
      Screen.graphics.drawImage(App.icons[5], xPos + (toolIconW + 1 - App.icons[5].getWidth())/2, menuY + 2 + (toolIconH + 1 - App.icons[5].getHeight())/2, Graphics.TOP | Graphics.LEFT);
  }
  
  /* Загрузить иконки */  
  private static final void loadIcons() {
    // Loads the task icon, the arrow tiles and both button strips. Any failure leaves toolIcons
    // and arrowIcons null, which viewImage treats as fatal. saveImage calls this again to rebuild
    // what it released.
    try {
      Tasks.icons[1] = Image.createImage("/Centurion/iv/icon.png");
      loadArrowIcons();
      
      toolIcons = new Image[MAX_BUTTONS];
      toolIcons[0] = Image.createImage(ImageUtil.scale(Tasks.icons[1], Screen.lineHeight, Screen.lineHeight)); 
      Image img = Image.createImage("/Centurion/iv/icons_1.png");
      
      int x = 0;
      
      for (int i = 1;i <= 16; i++) {
        // Tiles are taken left to right, 16 px apart, so tile i starts at x = 16 * (i - 1).
        toolIcons[i] = ImageUtil.crop(img, x, 0, 16, 16);
        x += 16;
      }
      
      toolIconsOff = new Image[MAX_BUTTONS];
      img = Image.createImage("/Centurion/iv/icons_2.png");
      x = 0;
      int[] iconSlot = {1, 2, 3, 4 ,5 ,6 ,7 ,10 ,11 ,13 ,14 ,15};
      
      // The disabled strip holds only twelve tiles, placed at the slots listed in iconSlot.
      for (int i = 0;i <= 11; i++) {
        toolIconsOff[iconSlot[i]] = ImageUtil.crop(img, x, 0, 16, 16);
        x += 16;
      }
    }
    catch(Exception e) {
      toolIcons = null;
      arrowIcons = null;
    }
  }
  
  /* Загрузить крайние иконки  */  
  private static final void loadArrowIcons() {
    // Tints the arrow strip by replacing black with skin colour 11 and cuts it into four 5x9 tiles
    // at x 0, 5, 10 and 15. cachedVersion is updated even if loading failed, so viewImage does not
    // try again until the skin version changes.
    try {
        arrowIcons = new Image[4];
        Image arrows = ImageUtil.replaceColor(Image.createImage("/Centurion/iv/b.png"), 0, 0, 0, App.colors[11][0], App.colors[11][1], App.colors[11][2]);
        arrowIcons[0] = ImageUtil.crop(arrows, 0, 0, 5, 9);
        arrowIcons[1] = ImageUtil.crop(arrows, 5, 0, 5, 9);
        arrowIcons[2] = ImageUtil.crop(arrows, 10, 0, 5, 9);
        arrowIcons[3] = ImageUtil.crop(arrows, 15, 0, 5, 9);
    }
    catch(Exception e) {}
    
    cachedVersion = App.skinVersion;
  }
  
  /* Загрузить текстовые строки */  
  private static final void loadStrings() {
    // Language 1 selects the Russian text file and any other value the English one. A failure
    // leaves texts null, which viewImage checks.
    try {
      if(App.language == 1) 
        texts = Text.loadLines("/Centurion/iv/ru.txt", MAX_BUTTONS);
      else
        texts = Text.loadLines("/Centurion/iv/en.txt", MAX_BUTTONS);
    }
    catch(Exception e) {
      texts = null;
    }
  }
  
  /* Загрузить список файлов */  
  private static final void loadFileList() {
    // Builds fileList from the file manager. A multi-selection contributes every selected image in
    // order and is then cleared. Otherwise the image under the cursor comes first, followed by the
    // other images of App.currentPath. Either way the list stops at MAX_FILES entries.
    fileList = new String[MAX_FILES];
    removedFromList = false;
    fileCount = 0;
    
    if(App.selectedLast > -1) {
      for (int i = 0;i <= App.selectedLast; i++) {	
        if(App.isImageFile(App.selectedFiles[i])) {
          fileList[fileCount] = App.selectedFiles[i];
          fileCount++;
          if(fileCount == MAX_FILES) break;
        }
      }
      App.clearSelection();
    }
    else
    {
      // lastPath stays empty when the cursor is not on an image, so no directory entry is skipped
      // below.
      String lastPath = "";
      
      /* Текущий файл первый в списке */      
      if(App.isImageFile(App.currentPath + App.fileNames[App.cursor + App.scroll])) {
          fileList[fileCount] = App.currentPath + App.fileNames[App.cursor + App.scroll];
          lastPath = fileList[fileCount];
          fileCount++;
      }
      
      // Directory entries are scanned from index 1 to App.fileTotal and prefixed with currentPath,
      // while selected entries above are stored as given.
      for (int i = 1;i <= App.fileTotal; i++) {		  
        if(App.isImageFile(App.fileNames[i]) & !lastPath.equals(App.currentPath + App.fileNames[i])) {
          fileList[fileCount] = App.currentPath + App.fileNames[i];
          fileCount++;
          if(fileCount == MAX_FILES) return;
        }
      }
    }
  }
  
  /* Удалить файл из списка */  
  private static final void removeFileFromList() {
    // Fills the hole with the last entry instead of shifting, so the order changes: removing index
    // 1 from [a, b, c, d] gives [a, d, c], with d shown next. Removing the last entry steps
    // fileIndex back, to -1 when the list empties; loadImage checks fileCount first, so that index
    // is never used.
    if((fileCount - fileIndex) == 1) {
      fileList[fileIndex] = "";
      fileCount--;
      fileIndex--;
    }
    else {
      fileList[fileIndex] = fileList[fileCount - 1];
      fileList[fileCount - 1] = "";
      fileCount--;
    }
    
    // With no files left, save, delete, previous, next and remove are disabled.
    if(fileCount == 0) {
      buttonEnabled[0] = false;
      buttonEnabled[1] = false;
      buttonEnabled[4] = false;
      buttonEnabled[5] = false;
      buttonEnabled[6] = false;
    }
  }
  
  /* Добавить файл в список */  
  private static final void addCurrentFile() throws Exception {
    // fileName here is the full path built by saveImage; the saved file becomes the current one.
    // In a full list it takes the place of the last entry.
    if(fileCount == MAX_FILES) fileCount--;
    fileList[fileCount] = fileName;
    fileIndex = fileCount;
    fileCount++;
    // These flags are set whatever the new count is. With a single file, next and previous wrap to
    // the same entry.
    buttonEnabled[0] = true;
    buttonEnabled[1] = true;
    buttonEnabled[4] = true;
    buttonEnabled[5] = true;
    buttonEnabled[6] = true;
  }
  
  /* Инициализация */  
  private static final void initViewer() {
      // Fresh-open setup: registers the task, resets view state and sizes the toolbar. buttonCount
      // is the number of slots that fit minus one, e.g. 240 / (5 + 16) - 1 = 10 on a 240 px screen
      // with 16 px icons. loadSettings runs before menuY is set because it supplies compactLayout.
      // If no record can be read, the previous value of compactLayout is kept.
      Tasks.names[1] = App.appName;
      Tasks.running[1] = true;
      
      exitRequested = false;
      imageWidth = 0;
      imageHeight = 0;
      rotation = 0;
      zoomLevel = 0;
      zoomStep = 10;
      layoutReady = true;
      selectedButton = 0;
      scrollOffset = 0;
      fileIndex = 0;
      
      buttonCount = (Screen.width/(5 + toolIcons[1].getWidth())) - 1; 
      if(buttonCount > MAX_BUTTONS) buttonCount = MAX_BUTTONS;
      
      buttonPressed = new boolean[3];
      
      loadSettings();
      
      if(!compactLayout) {
        menuY = 6 + Screen.lineHeight;
              			}
      else {
        menuY = 2;
      			}
  }
  
  /**
   * Saves settings first, while compactLayout and photoCounter still hold their values, then drops
   * every reference so the images can be collected. Clearing running ends an animation loop at its
   * next check.
   */
  private static final void resetState() {
      saveSettings();
      toolIcons = null;
      toolIconsOff = null;
      arrowIcons = null;
      texts = null;
      fileList = null;
      fileCount = 0;
      fileName = null;
      fileIndex = 0;
      image = null;
      message = null;
      gifDecoder = null;
      exitRequested = false;
      animating = false;
      buttonCount = 0;
      frameCount = 0;
      frameCursor = 0;
      viewWidth = 0;
      viewHeight = 0;
      imageWidth = 0;
      imageHeight = 0;
      drawX = 0;
      drawY = 0;
      panX = 0;
      panY = 0;
      canPanX = false;
      canPanY = false;
      menuY = 0;
      layoutReady = false;
      rotation = 0;
      zoomLevel = 0;
      zoomStep = 0;
      selectedButton = 0;
      scrollOffset = 0;
      buttonPressed = null;
      buttonEnabled = null;
      removedFromList = false;
      canWrite = false;
      photoCounter = 0;
      running = false;
      animThread = null;
      Tasks.running[1] = false;
      cachedVersion = 0;
      System.gc();
  }
  
  /* Инициализация кнопок */    
  private static final void initButtonStates() {
      // Flags 2, 7, 14 and 15 (exit, layout, minimize, about) are switched on here and never
      // cleared, and navigation needs more than one file. Zoom out is seeded from the current
      // imageWidth and imageHeight; updateZoomButtons recomputes zoom and rotate after each load.
      buttonEnabled = new boolean[16];
      buttonEnabled[0] = canWriteFolder();
      buttonEnabled[1] = buttonEnabled[0];
      canWrite = buttonEnabled[0];
      buttonEnabled[2] = true;
      buttonEnabled[7] = true;
      buttonEnabled[14] = true;
      buttonEnabled[15] = true;
      
      if(fileCount > 1) {
        buttonEnabled[4] = true;
        buttonEnabled[5] = true;
        buttonEnabled[6] = true;
      }
      
      if(imageWidth >= 11 | imageHeight >= 11) buttonEnabled[9] = true;
      buttonEnabled[13] = true;
  }
  
  /* Разрешено читать файл */    
  private static final boolean canWriteFolder() {
      // App.fileApi 1 selects AltFileSystem and any other value PrimaryFileSystem, the same choice
      // made for delete, exists and write elsewhere in this class.
      if(App.fileApi == 1)
        return AltFileSystem.isWritable(App.currentPath);
      else
        return PrimaryFileSystem.isWritable(App.currentPath);
  }
  
  /* Получить инфо */    
  private static final String getAboutText() {
      // Returns the Russian about text when App.language is 1 and the English one otherwise.
      if(App.language == 1)
          return "Колизей - самый большой из древнеримских амфитеатров и одно из самых примечательных сооружений в мире.В данном случае это просмотрщик графических файлов 'BMP,"
            + "GIF,PNG,JPG,WEBP',который является дополнительным приложением к программе 'Centurion'.Программа имеет удобный интерфейс,схожий с интерфейсом некоторых "
            + "графических просмотрщиков операционной системы Windows.Открывает вышеперечисленные форматы файлов,при условии,если их поддерживает ваш телефон,за исключением форматов " 
            + "'GIF, BMP и WEBP'.Эти форматы программа открывает даже,если телефон их не поддерживает.Открытый вами,графический файл можно увеличить,уменьшить,повернуть на произвольный угол,"
            + "если разрешение изображения не привышает разрешения вашего экрана телефона.Также можно делать снимки с фотокамеры и сохранять их.Приложение сохраняет файлы в "
            + "форматы 'BMP и PNG'.При сохранении изображения в формат 'BMP 256 цветов' существует возможность использования фильтра 'Floyd-Steinberg',который в некотором случае "
            + "улучшает качество изображения.Программа имеет функцию сворачивания и два режима просмотра."
            + "Из нее можно удалять ненужные вам файлы.Возможен просмотр группы выбранных файлов.Есть поддержка 'GIF' анимации.При запущенном плеере,доступ к фотокамере телефона ограничен."
            + "   Norvik.";
      
      return "Coliseum - most big from ancient Roman amphitheatres and one of the most remarkable constructions in the world. In this case it is a browser of graphic files 'BMP, GIF, PNG, JPG,WEBP' which is the additional appendix " 
      + "to the program ' Centurion '.Program has the convenient interface similar to the interface of some graphic browsers of operational system Windows.Opend the formats set forth "
      + "above of files, under a condition if they are supported by your phone, except for a formats 'GIF, BMP and WEBP'.The program opens formats even if phone does not support them. "
      + "Opened by you, the graphic file can be increased, reduced, turned on any corner, if the image permission not exceeds permissions of your screen phone. Also it is possible to do pictures "
      + "from a camera and to keep them. The appendix keeps files in formats 'BMP and PNG'. In image preservation a format 'BMP 256 colours' exist possibility of use of the filter 'Floyd-Steinberg' "
      + "which in some case improves quality of the image. The program has function of turning and two modes of viewing. It is possible to delete files unnecessary you from it. Viewing of group of the "
      + "chosen files is possible. There is a support 'GIF' animations. At the started player, access to phone camera is limited.   Norvik.";
  }
  
  /**
   * Loads fileList[fileIndex] into image by extension: .gif through GifDecoder, .webp through
   * WebpDecoder, anything else through the platform decoder. A .bmp that fails there gets a second
   * attempt through BmpDecoder. On failure image becomes a text strip; save, zoom and rotate are
   * disabled while delete follows canWrite. The result is then rotated and scaled by the kept
   * rotation and zoomLevel, backing off if that fails. An empty list shows texts[6] or texts[7]
   * instead.
   */
  private static final void loadImage() {
    if(fileCount != 0) {
        // The busy icon needs the view size, which is still zero on the first load after
        // initViewer.
        if(viewWidth + viewHeight != 0) showBusy();
        fileName = fileList[fileIndex];
        // Only the part after the last '/' is kept for display; the full path stays in fileList.
        fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
        
        
        // The previous decoder's frames are released before the next file is decoded.
        gifDecoder = null;
        
        try {
            if(fileList[fileIndex].endsWith(".gif") | fileList[fileIndex].endsWith(".GIF")) {
                animating = true;
                InputConnection in = (InputConnection)Connector.open("file:///" + fileList[fileIndex]);
                InputStream input = in.openInputStream();
                try {
                    gifDecoder = new GifDecoder();
                    gifDecoder.read(input);
                    frameCount = gifDecoder.getFrameCount();
                    frameCursor = 0;
                    image = gifDecoder.getFrame(frameCursor);
                }
                finally {
                    input.close();
                    in.close();
                }
                
                // A one-frame GIF is shown as a still image. With no frames, the file is decoded
                // again by the platform decoder.
                if(frameCount < 2) {
                    animating = false;
                    if(frameCount < 1) loadPlainImage();
                }
                else restartAnimation();
            }
                else
            if(fileList[fileIndex].endsWith(".webp") | fileList[fileIndex].endsWith(".WEBP")) loadWebpImage();
                else
            loadPlainImage();
            
            // Save and delete follow canWrite again because an earlier message may have cleared
            // them.
            buttonEnabled[0] = canWrite;
            buttonEnabled[1] = canWrite;
            message = null;
        }
        catch(Exception e) {
            // Only a .bmp gets a second attempt through BmpDecoder; other types go straight to the
            // error message.
            if(fileList[fileIndex].endsWith(".bmp")	| fileList[fileIndex].endsWith(".BMP")) {
                if(!loadBmpImage()) {
                    animating = false;
                    message = App.strings[23] + " " + App.strings[56];
                    renderMessage();
                    // Delete stays available after renderMessage disabled it, so an unreadable
                    // file can still be removed from disk.
                    buttonEnabled[1] = canWrite;
                    disableImageButtons();
                }
                else {
                    buttonEnabled[0] = canWrite;
                    buttonEnabled[1] = canWrite;
                    message = null;
                }
            }
            else {
                animating = false;
                message = App.strings[23] + " " + App.strings[56];
                renderMessage();
                buttonEnabled[1] = canWrite;
                disableImageButtons();
            	  }
        }
        catch(OutOfMemoryError e) {
            // A file too large to decode ends the same way as an unreadable one.
            System.gc();
            animating = false;
            message = App.strings[23] + " " + App.strings[56];
            renderMessage();
            buttonEnabled[1] = canWrite;
            disableImageButtons();
        }
        
        // Layout runs before the transforms because updateZoomButtons sets flags 8, 9, 11 and 12,
        // which decide below whether rotation and zoom may be applied.
        updateImageLayout();
        
        try {
            if(buttonEnabled[11] & buttonEnabled[12]) {
                // Rotation is applied before zoom, so zoom scales the rotated picture's size.
                if(rotation != 0) image = ImageUtil.rotate(image, rotation);
                imageWidth = image.getWidth();
                imageHeight = image.getHeight();
            }
            
            if(buttonEnabled[8] & buttonEnabled[9]) {
                // At zoomLevel -30 a 200x150 image becomes 200 - 60 by 150 - 45, i.e. 140x105,
                // using integer division.
                if(zoomLevel != 0) image = ImageUtil.scale(image, (imageWidth + imageWidth*zoomLevel/100), imageHeight + imageHeight*zoomLevel/100);
            }
            
            // Layout is redone only when a transform may have changed the size.
            if(rotation != 0 | zoomLevel != 0) updateImageLayout();
        }
        catch(OutOfMemoryError e) {
        	System.gc();
        	
        	// If only one kind of transform is active, both are given up: zoom and rotate are
        	// disabled and both values reset to 0. With both set, one zoom step is undone and zoom
        	// in is disabled.
        	if(zoomLevel == 0 | rotation == 0) {
          	  disableImageButtons();
          	  zoomLevel = 0;
          	  rotation = 0;
          	}
        	else {
              buttonEnabled[8] = false;
              zoomLevel -= zoomStep;
              image = ImageUtil.scale(image, (imageWidth + imageWidth*zoomLevel/100), imageHeight + imageHeight*zoomLevel/100);
              // layoutReady is cleared so updateImageLayout keeps the flags just changed here
              // instead of recomputing them.
              layoutReady = false;
              updateImageLayout();
              layoutReady = true;
              			}
        }
  	    catch(Exception e) {
  	        // Any exception from a transform raises zoomLevel by one step, disables zoom out and
  	        // scales the current image by the new level.
  	        buttonEnabled[9] = false;
            zoomLevel += zoomStep;
            image = ImageUtil.scale(image, (imageWidth + imageWidth*zoomLevel/100), imageHeight + imageHeight*zoomLevel/100);
            layoutReady = false;
            updateImageLayout();
            layoutReady = true;
  		}
        
        System.gc();
    }
    else {
        if(removedFromList) {
            message = texts[7];
            renderMessage();
                    }
        else {
            message = texts[6];
            renderMessage();
             }
        
        animating = false;
        updateImageLayout();
        System.gc();
    }
  }
  
  /**
   * Decodes with the platform's Image.createImage. The connection and stream are closed even when
   * decoding throws, and the error reaches loadImage.
   */
  private static final void loadPlainImage() throws Exception, OutOfMemoryError {
      animating = false;   
      InputConnection in = (InputConnection)Connector.open("file:///" + fileList[fileIndex]);
      InputStream input = in.openInputStream();
      try {
        image = Image.createImage(input);
      }
      finally {
        input.close();
        in.close();
      }
      System.gc();
  }
  
  /**
   * Second attempt for .bmp files. It reports every failure, including a decoder that yields no
   * image, as false rather than throwing.
   */
  private static final boolean loadBmpImage() {
	try {
        animating = false;   
        InputConnection in = (InputConnection)Connector.open("file:///" + fileList[fileIndex]);
        InputStream input = in.openInputStream();
        BmpDecoder bmp = new BmpDecoder();
        try {
          bmp.read(input);
          image = bmp.getImage();
        }
        finally {
          bmp.close();
          input.close();
          in.close();
        }
        
        if(image == null) return false;
	}
	catch(Exception e) { return false; }
	catch (OutOfMemoryError e) { return false; }
	
	return true;
  }
  
  /**
   * Turns any Throwable, OutOfMemoryError included, into an Exception, so loadImage's Exception
   * handler shows the error message.
   */
  private static final void loadWebpImage() throws Exception {
    try {
        animating = false;
        WebpDecoder decoder = new WebpDecoder(fileList[fileIndex]);
        image = decoder.getImage();
        decoder.close();
    }
    catch(Throwable e) { throw new Exception(""); }
  }
  
  /**
   * Recomputes the view box, pan state and centring for the current image and resets any pan. Pan
   * is enabled when either side overflows the box. Zoom and rotate flags are recomputed unless a
   * message is shown.
   */
  private static final void updateImageLayout() {
      imageWidth = image.getWidth();
      imageHeight = image.getHeight();  
      canPanX = false;
      canPanY = false;
      panX = 0; 
      panY = 0;
      buttonEnabled[3] = false;
      
      // computeViewArea runs after the size is read because the box shrinks to make room for
      // sliders when the image overflows.
      computeViewArea();
      
      if(imageWidth > viewWidth) {
        buttonEnabled[3] = true;
        canPanX = true;
      }
      if(imageHeight > viewHeight) {
        buttonEnabled[3] = true;
        canPanY = true;
      }
      
      computeImagePosition();
      
      if(message == null) 
          updateZoomButtons();
      else
    	disableImageButtons();
  }
  
  /**
   * Centres image in the box. An image larger than the box gets a negative offset so its middle
   * shows: a box 228 wide and an image 300 wide give drawX = 6 + (228 - 300)/2 = -30.
   */
  private static final void computeImagePosition() {
      if(!compactLayout) {
        drawX = 6; 
        drawY = 6 + Screen.lineHeight + toolIcons[1].getHeight() + 13;
             			}
      else {
        drawX = 0;
        drawY = toolIcons[1].getHeight() + 9;
      		}
      
      computeViewArea();
      drawX += (viewWidth - imageWidth)/2; 
      drawY += (viewHeight - imageHeight)/2;
  }
  
  /**
   * In the normal layout a slider strip two thirds of a line high is taken from the width when the
   * image is too tall, and from the height when it is too wide; that is 8 px at lineHeight 12. The
   * width is reduced first, so an image that just fits the full width can overflow once room for
   * the vertical slider is taken.
   */
  private static final void computeViewArea() {
      if(!compactLayout) {
        viewWidth = Screen.width - 12;
        viewHeight = Screen.height - Screen.lineHeight*3 - toolIcons[1].getHeight() - 40;
        int d = (Screen.lineHeight/3)*2;
        if(imageHeight > viewHeight) viewWidth -= d;
        if(imageWidth > viewWidth) viewHeight -= d;
      		}
      	    else {
      	      viewWidth = Screen.width;
              viewHeight = Screen.height - (toolIcons[1].getHeight() + Screen.lineHeight + 15);
        		}
  }
  
  /**
   * Zoom in and rotation are enabled only while the image has no more pixels than the screen. On a
   * 240x320 screen (76800 px) a 300x200 image (60000) qualifies and a 320x320 one does not. Zoom
   * out needs more than 16 pixels or, for a larger image, a nonzero zoomLevel to return from.
   * During a GIF animation all four are disabled.
   */
  private static final void updateZoomButtons() {
    if(layoutReady) {
      if(!animating) {
    	  if(imageWidth*imageHeight <= Screen.width*Screen.height) {
    	    buttonEnabled[8] = true;
    	    buttonEnabled[11] = true;
            buttonEnabled[12] = true;
           
    	    if(imageWidth*imageHeight > 16) {
    	      buttonEnabled[9] = true;
            }
            else
              buttonEnabled[9] = false;
    	  }
          else {
            buttonEnabled[8] = false;
            
            if(zoomLevel != 0)
              buttonEnabled[9] = true;
            else
              buttonEnabled[9] = false;
            
            buttonEnabled[11] = false;
            buttonEnabled[12] = false;
          }
      }
      else
        disableImageButtons();
    }
  }
  
  /**
   * Turns off zoom in, zoom out and both rotations; the file and navigation buttons are left as
   * they are.
   */
  private static final void disableImageButtons() {
      buttonEnabled[8] = false;
      buttonEnabled[9] = false;
      buttonEnabled[11] = false;
      buttonEnabled[12] = false;
  }
  
  /**
   * Replaces image with a strip one line high, as wide as message in the small font, on the
   * background of the current layout, so the message is drawn like a picture centred in the box.
   * Save and delete are disabled; loadImage re-enables delete where it applies.
   */
  private static final void renderMessage() {
      App.textWidth = Text.stringWidth(Screen.smallFont, message, 0);
      image = Image.createImage(App.textWidth, Screen.lineHeight);
      Graphics g = image.getGraphics();
      
      if(!compactLayout)
        g.setColor(App.colors[3][0], App.colors[3][1], App.colors[3][2]);
      else
        g.setColor(0,0,0);
      
      g.fillRect(0, 0, image.getWidth(), image.getHeight());
      Text.draw(g, Screen.smallFont, message, 0, 0, 0, image.getWidth() + 10);
      buttonEnabled[0] = false;
      buttonEnabled[1] = false;
  }
  
  /**
   * Clips drawing to the image box so an oversized or panned image does not cover the toolbar or
   * frame, then restores the caller's clip. For an animation the frame area is filled with the
   * background first, so transparent parts of a frame do not show the previous one.
   */
  private static final void paintImage() {
    int clipX = Screen.graphics.getClipX();
    int clipY = Screen.graphics.getClipY();
    int clipWidth = Screen.graphics.getClipWidth();
    int clipHeight = Screen.graphics.getClipHeight();
    
    int dX;
    int dY;
    
    if(!compactLayout) {
      dX = 6; 
      dY = 6 + Screen.lineHeight + toolIcons[1].getHeight() + 13;
    }
    else {
      dX = 0;
      dY = toolIcons[1].getHeight() + 9;
    }
    
    Screen.graphics.setClip(dX, dY, viewWidth, viewHeight);
    
    if(animating) {
      if(compactLayout) 
        Screen.graphics.setColor(0x000000);
      else
        Screen.graphics.setColor(App.colors[3][0], App.colors[3][1], App.colors[3][2]);
      
      Screen.graphics.fillRect(drawX, drawY, imageWidth, imageHeight);
    }
    
    Screen.graphics.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
    Screen.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }
  
  /**
   * Draws App.icons[6] in the centre of the box and pauses for one delay so it is on screen before
   * a long operation.
   */
  private static final void showBusy() {
    int dX;
    int dY;
    
    if(!compactLayout) {
      dX = 6; 
      dY = 6 + Screen.lineHeight + toolIcons[1].getHeight() + 13;
    }
    else {
      dX = 0;
      dY = toolIcons[1].getHeight() + 9;
    }
    
    Screen.graphics.drawImage(App.icons[6], dX + (viewWidth - App.icons[6].getWidth())/2, (dY + (viewHeight - App.icons[6].getHeight())/2), Graphics.TOP | Graphics.LEFT);
    Ui.repaint();
    try {
      Thread.sleep(App.delay);
    }
    catch(Exception e) {}
  }
  
  /**
   * The frame shows two buttons, toggled with left and right; takePhoto records which one is
   * chosen when fire is pressed. Any camera setup failure disables the camera button for this
   * session.
   */
  private static final void capturePhoto() throws Exception {
      buttonPressed[1] = true;
      System.gc();
      
      int frX;
      int frY;
      int frW = 0;
      int frH = 0;
      
      // In the normal layout the preview sits in a frame one line narrower than the screen and two
      // thirds of its height. The compact layout shows it over a blacked-out view box.
      if(!compactLayout) {
    	drawScreen(false, false);
    	paintImage();
        frW = Screen.width - Screen.lineHeight;
        frH = Screen.height - Screen.height/3;
        frX = (Screen.width - frW)/2;
        frY = (Screen.height - frH)/2 - Screen.lineHeight/2;  
        drawCameraFrame(frX, frY, frW, frH, true, false);
      }
      else {
    	frX = 0;
        frY = toolIcons[1].getHeight() + 9;
        Screen.graphics.setColor(0x000000);
        Screen.graphics.fillRect(0, frY, viewWidth, viewHeight);
        Ui.repaint();
      }
      
      image = null;
      // The name and counter are taken before the camera opens, so a failed or cancelled capture
      // still uses up a number.
      fileName = texts[1] + photoCounter;
      photoCounter++;
      boolean takePhoto = true;
      Player player = null;
      VideoControl camera = null;
      /* Инициализация камеры */
      try {
          player = javax.microedition.media.Manager.createPlayer("capture://video");
          player.realize();
          player.prefetch();
          
          camera = (VideoControl)player.getControl("VideoControl");
          camera.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, Screen.canvas);
          
          // The normal layout fits the preview into the frame's inner box. The compact layout
          // keeps the camera's source size and centres it.
          if(!compactLayout) {
            int x = frX + 7;
            int y = frY + Screen.lineHeight + 6;
            int width = frW - 12;
            int height = frH - Screen.lineHeight*3 - 6;
            camera.setDisplayLocation(x, y);
            camera.setDisplaySize(width, height);
          }
          else {
            frW = camera.getSourceWidth();
            frH = camera.getSourceHeight();  
            frX = (viewWidth - frW)/2;
            frY = (toolIcons[1].getHeight() + 14 + Screen.lineHeight + viewHeight - frH)/2;
            camera.setDisplayLocation(frX,frY);
          }
          player.start();
          Thread.sleep(App.delay/2);
          camera.setVisible(true);
          
          /* Ожидание нажатия клавиши */
          for (;;) {
            // A key still held from opening the camera is waited out first, then the loop waits
            // for a fresh press.
            if(Screen.key != 0) {
              Thread.sleep(App.delay/2);
              continue;
            }
            
            do {
              Thread.sleep(App.delay/2);
            } while (Screen.key == 0);
            
            // Left and right switch the focused button only in the normal layout; in the compact
            // one, fire always takes the photo.
            if((Screen.key == App.keyLeft | Screen.key == Canvas.KEY_NUM4 | Screen.key == App.keyRight | Screen.key == Canvas.KEY_NUM6) & !compactLayout) {
              if(takePhoto)
                takePhoto = false;
              else
                takePhoto = true;
              drawCameraFrame(frX, frY, frW, frH, takePhoto, false);
            }
            
            if(Screen.key == App.keyFire | Screen.key == Canvas.KEY_NUM5) {
              if(!compactLayout) {
                drawCameraFrame(frX, frY, frW, frH, takePhoto, true);
                Thread.sleep(App.delay*4);
              }
              break;
            }
          }
      }
      catch (Exception e) {
        // With takePhoto false, the next block skips the snapshot and only releases a player that
        // was created.
        clearMessage();
        App.showAlert(App.strings[4], texts[2], false, true, false, true);
        buttonEnabled[13] = false;
        takePhoto = false;
      }
      /* Снимок и сохранение */
      try {
        System.gc();
        byte[] rawImage = null;
        
        // The snapshot is taken while the player is still running; the player is stopped and
        // closed right after.
        if(takePhoto) rawImage = camera.getSnapshot(null);
        if(player != null) {
          player.stop();
          player.close();
          player = null;
        }
        if(takePhoto) {
          // The photo gets the app name and a timestamp, and animating is cleared so layout and
          // zoom treat it as a still image.
          image = Image.createImage(new ByteArrayInputStream(rawImage));
          
          /* Нанести надпись на изображение */
          image = addWatermark(image);
          animating = false;
          updateImageLayout();
          
          /* Сохранить файл */
          drawScreen(false, false);
          paintImage();
          
          // Without write access only an alert is shown; otherwise saving is offered through the
          // same dialog as the save button.
          if(!canWrite)
            App.showAlert(App.strings[51], texts[5], false, true, false, true);
          else
            if(App.confirm(App.strings[51], texts[4], true)) saveFileDialog();
        }
      }
      catch(OutOfMemoryError e) {
          if(player != null) {
        	System.gc();
            player.stop();
            player.close();
          }
          image = null;
          System.gc();
          clearMessage();
          App.showAlert(App.strings[51], texts[3], false, true, false, true);
          buttonEnabled[13] = false;
      }
      catch(Exception e) {
        if(player != null) {
          player.stop();
          player.close();
        }
        image = null;
        System.gc();
        clearMessage();
        App.showAlert(App.strings[51], texts[3], false, true, false, true);
        buttonEnabled[13] = false;
      }
     
      // Reloads the list file at fileIndex afterwards, so the photo stays on screen only if
      // saveImage added it as the current file.
      loadImage();
      System.gc(); 
      buttonPressed[1] = false;  
  }
  
  /**
   * Draws the camera window with its inner preview box and two buttons. okFocused true focuses the
   * right button, labelled App.strings[6]; false focuses the left one, labelled App.strings[46].
   * pressed draws the focused button pressed.
   */
  private static final void drawCameraFrame(int frX, int frY, int frW, int frH, boolean okFocused, boolean pressed) throws Exception {
	Ui.drawPanel(frX, frY, frW, frH);
    Ui.drawTitle(true, frX + 2, frY, frW + frX - 1, null, texts[0], frX + frW - Screen.lineHeight);
      
    Ui.drawBox(frX + 7, frY + Screen.lineHeight + 6, frW - 13, frH - Screen.lineHeight*3 - 7, true);
    
    if(okFocused) {
      Ui.drawLeftButton(App.strings[46], frX, frY, frW, frH, false, false);
      Ui.drawRightButton(App.strings[6], frX, frY, frW, frH, pressed, true);
    }
    else {
      Ui.drawLeftButton(App.strings[46], frX, frY, frW, frH, pressed, true);
      Ui.drawRightButton(App.strings[6], frX, frY, frW, frH, false, false);
    }
    
    Ui.repaint();
  }
  
  /**
   * Save dialog loop. Option 0 is the name field, 1 to 3 are the three format radio buttons, and 4
   * and 5 are the left and right buttons. Up and down cycle through 0 to 3, up from 0 goes to 4,
   * up from a button returns to 3, and down from a button stays there. Fire on 1 to 3 sets
   * bitDepth = option - 1, on 4 saves under the edited name, and on 5 cancels. redraw keeps the
   * fire press that opened the dialog from acting on the first pass.
   */
  private static final void saveFileDialog() throws Exception {
	int dialogW = Screen.width - Screen.width/4 + Screen.lineHeight;
    int dialogH = Screen.lineHeight*10;
    int dialogX = (Screen.width - dialogW)/2;
    int dialogY = (Screen.height - (Screen.lineHeight + 5) - dialogH)/2;
    
    // The dialog is moved up if it would overlap the bottom strip of lineHeight + 5 pixels.
    if(dialogY + dialogH > Screen.height - (Screen.lineHeight + 5)) 
      dialogY -= (dialogY + dialogH - (Screen.height - (Screen.lineHeight + 5))) + 1;
    
    int option = 0;
    int bitDepth = 0;
    boolean redraw = true;
    String name = fileName;
    
    // The extension is cut at the first dot, so "photo.jpg" becomes "photo" and "a.b.png" becomes
    // "a".
    if(App.isImageFile(name)) name = name.substring(0, name.indexOf('.'));
    
    for (;;) {
    	
      if(Screen.key == App.keyUp | Screen.key == Canvas.KEY_NUM2) {
        if(option < 4)
          option--;
        else
          option = 3;
        
        if(option < 0) option = 4;
      }
    
      if(Screen.key == App.keyDown | Screen.key == Canvas.KEY_NUM8) {
        if(option < 4) {
          option++;
          
          if(option > 5) option = 0;
        }
      }  
      
      if((Screen.key == App.keyLeft | Screen.key == Canvas.KEY_NUM4 | Screen.key == App.keyRight | Screen.key == Canvas.KEY_NUM6) & option >= 4) {
        if(option == 5)
          option = 4;
        else
          option = 5;
	  }
    
      if((Screen.key == App.keyFire | Screen.key == Canvas.KEY_NUM5) & !redraw) {
    		 
        if(option > 0 & option < 4) {
          bitDepth = option - 1;
          						}
        else
        if(option == 4) {
          drawNameDialog(name, dialogX, dialogY, dialogW, dialogH, option, bitDepth, true);
          Thread.sleep(App.delay*4);
          fileName = name;
          saveImage(bitDepth);
          return;
        }
        else {
          /* Отмена */
    	  drawNameDialog(name, dialogX, dialogY, dialogW, dialogH, option, bitDepth, true);
          Thread.sleep(App.delay*4);
          return;
        }
     }
     
     drawNameDialog(name, dialogX, dialogY, dialogW, dialogH, option, bitDepth, false);

     // Focusing the name field opens the editor straight away and then moves focus to the first
     // format. Since option starts at 0, the dialog begins by editing the name.
     if(option == 0) {
       name = Ui.editText(name, (dialogX + 6), dialogY + Screen.lineHeight*2 + 4, dialogW - 12, 32, true);
       option = 1;
       drawNameDialog(name, dialogX, dialogY, dialogW, dialogH, option, bitDepth, false);
     }
     
     redraw = false;
     // Waits for the next key before the loop handles it.
     App.waitKey();
     }
  }
  
  /**
   * Draws the whole dialog from its arguments: the name in its field, the radio for bitDepth
   * selected, a focus mark on option 1 to 3, and the left or right button focused for option 4 or
   * 5.
   */
  private static final void drawNameDialog(String name, int dialogX, int dialogY, int dialogW, int dialogH, int option, int bitDepth, boolean pressed) {
    Ui.drawPanel(dialogX, dialogY, dialogW, dialogH); 
    Ui.drawTitle(true, dialogX + 2, dialogY, dialogW + dialogX - 1, null, texts[8], dialogX + dialogW - Screen.lineHeight);     
                                
    Text.draw(Screen.graphics, Screen.font, texts[9], dialogX + 4, dialogY + Screen.lineHeight + 2, 0, dialogX + dialogW - 6);
    
    Screen.graphics.setColor(App.colors[0][0], App.colors[0][1], App.colors[0][2]);
    Screen.graphics.fillRect(dialogX + 6, dialogY + Screen.lineHeight*2 + 4, dialogW - 12, Screen.lineHeight);
    
    // The shared Text.ellipsize flag is cleared only while the name is drawn and set back to true
    // at once.
    Text.ellipsize = false;
    Text.draw(Screen.graphics, Screen.font, name, dialogX + 8, dialogY + Screen.lineHeight*2 + 4, 0, dialogX + dialogW - 12);
    Text.ellipsize = true;
    Ui.drawBox(dialogX + 6, dialogY + Screen.lineHeight*2 + 4, dialogW - 12, Screen.lineHeight, true);
    
    Ui.drawGroup(dialogX + 5, dialogY + Screen.lineHeight*4, dialogW - 11, Screen.lineHeight*4 + 3, texts[10], true);
     
    if(bitDepth == 0)
      Ui.drawRadio(1, dialogX + 11, dialogY + Screen.lineHeight*4 + 9, true); 
    else
      Ui.drawRadio(1, dialogX + 11, dialogY + Screen.lineHeight*4 + 9, false);
      
    Text.draw(Screen.graphics, Screen.font, texts[11] + " (24 " + texts[14] + ")", dialogX + 16 + Screen.lineHeight, dialogY + Screen.lineHeight*4 + 9, 0, dialogX + dialogW - 6);
    
    if(bitDepth == 1) 
      Ui.drawRadio(1, dialogX + 11, dialogY + Screen.lineHeight*5 + 11, true); 
    else
      Ui.drawRadio(1, dialogX + 11, dialogY + Screen.lineHeight*5 + 11, false);                              
      
    Text.draw(Screen.graphics, Screen.font, texts[11] + " (256 " + texts[15] + ")", dialogX + 16 + Screen.lineHeight, dialogY + Screen.lineHeight*5 + 11, 0, dialogX + dialogW - 6);                                
  
    if(bitDepth == 2) 
      Ui.drawRadio(1, dialogX + 11, dialogY + Screen.lineHeight*6 + 13, true); 
    else
      Ui.drawRadio(1, dialogX + 11, dialogY + Screen.lineHeight*6 + 13, false); 
                                                                     
    Text.draw(Screen.graphics, Screen.font, texts[12], dialogX + 16 + Screen.lineHeight, dialogY + Screen.lineHeight*6 + 13, 0, dialogX + dialogW - 6);
    
    if(option > 0 & option < 4) {
      if(option == 1) {
        Ui.drawFocus(dialogX + 12, dialogY + Screen.lineHeight*4 + 10, Screen.lineHeight - 2, Screen.lineHeight - 2);      
        Screen.graphics.drawImage(App.icons[5], dialogX + 15, dialogY + Screen.lineHeight*4 + 11, Graphics.TOP | Graphics.LEFT); 
      }
      if(option == 2) {
        Ui.drawFocus(dialogX + 12, dialogY + Screen.lineHeight*5 + 12, Screen.lineHeight - 2, Screen.lineHeight - 2);      
        Screen.graphics.drawImage(App.icons[5], dialogX + 15, dialogY + Screen.lineHeight*5 + 13, Graphics.TOP | Graphics.LEFT);
      }
      if(option == 3) {
        Ui.drawFocus(dialogX + 12, dialogY + Screen.lineHeight*6 + 14, Screen.lineHeight - 2, Screen.lineHeight - 2);      
        Screen.graphics.drawImage(App.icons[5], dialogX + 15, dialogY + Screen.lineHeight*6 + 15, Graphics.TOP | Graphics.LEFT);
      }
    }
      
    if(option >= 4) {
      if(option == 4) {
    	Ui.drawLeftButton(App.strings[6], dialogX, dialogY, dialogW, dialogH, pressed, true); 
        Ui.drawRightButton(App.strings[46], dialogX, dialogY, dialogW, dialogH, false, false);
      }
      else {
    	Ui.drawLeftButton(App.strings[6], dialogX, dialogY, dialogW, dialogH, false, false); 
        Ui.drawRightButton(App.strings[46], dialogX, dialogY, dialogW, dialogH, pressed, true); 
      }
    }
    else {
      Ui.drawLeftButton(App.strings[6], dialogX, dialogY, dialogW, dialogH, false, false); 
      Ui.drawRightButton(App.strings[46], dialogX, dialogY, dialogW, dialogH, false, false); 
    }
    
    Ui.repaint();
  }
  
  /**
   * Encodes image as a 24-bit BMP (bitDepth 0), an 8-bit BMP with optional Floyd-Steinberg
   * dithering (1) or a PNG (2). It writes the file in App.currentPath under a unique name and
   * makes it the current list entry. Fonts, icons and the GIF decoder are released during encoding
   * and reloaded afterwards, whether or not the write succeeded.
   */
  private static final void saveImage(int bitDepth) throws Exception, OutOfMemoryError {
	drawScreen(false, false);
    paintImage();      
    boolean dither = false;
    
    if(bitDepth == 1) {
      dither = App.confirm(texts[11] + " (256 " + texts[15] + ")", texts[16] + " 'Floyd-Steinberg'?", true);
    }
    
    Tasks.enabled = false;
    // showBusy runs before toolIcons is released, since it reads their height.
    showBusy(); 
    
    if(animating) gifDecoder = null;
    Screen.boldFont = null;
    Screen.font = null;
    Screen.smallFont = null;
    App.icons = null; 
    toolIcons = null;
    toolIconsOff = null;
    System.gc();
    
    // An empty name falls back to the application name plus "_pic".
    if(fileName.length() == 0) fileName = App.appName + "_pic";
    boolean imageSaved = true;
    
    try {
      byte[] bImage = null;
      
	  if(bitDepth == 0 | bitDepth == 1) {
        // The extension is added before uniqueFileName, which needs the dot to build alternatives.
        // From here on fileName holds the full path.
        fileName += ".bmp";
        fileName = uniqueFileName(App.currentPath + fileName, ".bmp");
        
        if(bitDepth == 0) 
          bImage = Tasks.encodeBmp(image, 24, false); 
        else
          bImage = Tasks.encodeBmp(image, 8, dither); 
      }
      else {
    	  fileName += ".png";
          fileName = uniqueFileName(App.currentPath + fileName, ".png");
          bImage = new PngEncoder(image, false, 100, 9).encode();
      }
      // The source image is dropped before writing, leaving memory to the encoded bytes; loadImage
      // decodes a picture again at the end.
      image = null;
	  
      if(App.fileApi == 1) 
        AltFileSystem.write(bImage, fileName);
      else 
        PrimaryFileSystem.write(bImage, fileName);
    } 
    catch (Throwable e) { imageSaved = false; }
    // Reloading runs after any outcome, since an encoding failure can occur after the Screen fonts
    // and icons were already set to null.
    Resources.reloadFonts();
    Resources.reloadIcons();
    loadIcons();
    
    if(!imageSaved) 
      App.showAlert(App.strings[51], App.strings[18], false, true, false, true);
    else 
    {
      rotation = 0;
      zoomLevel = 0;
      // Only a successful write adds the file. Rotation and zoom are already in the saved pixels,
      // so they are reset to avoid applying them twice.
      addCurrentFile();
    }
    // Shows the new file after a successful save, or reloads the previous current file otherwise.
    loadImage();
    Tasks.enabled = true; 
    System.gc();
  }
  
  /**
   * Tries the name and, while a file by that name exists, cuts it at its first dot and appends "_"
   * plus type: pic.bmp, then pic_.bmp, then pic__.bmp. After 401 existing names, the last
   * candidate is returned without a further check.
   */
  private static final String uniqueFileName(String fileName, String type) throws Exception {
    boolean nameExists = true;
    
    for (int i = 0;i <= 400; i++) {
      if(App.fileApi == 1) 
        nameExists = AltFileSystem.exists(fileName); 
      else 
        nameExists = PrimaryFileSystem.exists(fileName); 
      
      if(!nameExists) break;
      fileName = fileName.substring(0, fileName.indexOf('.'));
      fileName = fileName + "_" + type;
    }
    return fileName;
  }
  
  /**
   * Copies the photo into a mutable image and writes the app name at the top and buildTimestamp at
   * the bottom. When the copy does not fit in memory, the photo is returned unmarked.
   */
  private static final Image addWatermark(Image src) {
    try {
      Image image = Image.createImage(src.getWidth(), src.getHeight());
      Graphics g = image.getGraphics();
      g.drawImage(src, 0, 0, Graphics.TOP | Graphics.LEFT);  
      Text.draw(g, Screen.smallFont, App.appName, 1, 1, 0, image.getWidth());
      Text.draw(g, Screen.smallFont, buildTimestamp(), 1, image.getHeight() - (Screen.lineHeight + 1), 0, image.getWidth());
      return image;
    }
    catch(OutOfMemoryError e) {
      return src; 
    }
  }
  
  /**
   * Builds year_month_day_hour:minute from the calendar fields. The year keeps its last two
   * digits, the month is the 0-based field plus one without padding, day and minute are padded to
   * two digits, and the hour is not padded; day 7 becomes 07 while month 7 stays 7.
   */
  private static final String buildTimestamp() {
      int data = Tasks.getCalendarField(Calendar.YEAR);
      String year = "" + data;
      String watermark = year.substring(2);
      data = Tasks.getCalendarField(Calendar.MONTH);
      watermark += "_" + (data + 1) + "_";
      data = Tasks.getCalendarField(Calendar.DAY_OF_MONTH);
      if(data < 10) 
        watermark += "0" + data + "_";
      else 
        watermark += data + "_";
      
      data = Tasks.getCalendarField(Calendar.HOUR_OF_DAY);
      watermark += data + ":";
      data = Tasks.getCalendarField(Calendar.MINUTE);
      if(data < 10) 
        watermark += "0" + data; 
      else 
        watermark += data; 
      
      return watermark;
  }
  
  /* Запись настроек в RMS */    
  private static final boolean saveSettings() {
	// Serialises compactLayout, then photoCounter, into record 1 of a store named after the app,
	// overwriting it if any record exists. loadSettings must read the fields in the same order.
	// Errors are reported only through the return value.
	try {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      DataOutputStream dataStream = new DataOutputStream(output);
      
      dataStream.writeBoolean(compactLayout);
      dataStream.writeInt(photoCounter);
      dataStream.close();
      
      byte[] data = output.toByteArray();
      RecordStore rs = RecordStore.openRecordStore("Settings_" + App.appName, true);
      
      if(rs.getNumRecords() > 0)
        rs.setRecord(1, data, 0, data.length);
      else
        rs.addRecord(data, 0, data.length);
      
      rs.closeRecordStore();
	}
    catch(Exception e) { return false; }
      
    return true;
  }
  
  /* Чтение настроек из RMS */    
  private static final boolean loadSettings() {
	// Reads the fields written by saveSettings in the same order. The store is created if missing,
	// but then record 1 is absent, the read throws, and compactLayout and photoCounter keep their
	// current values.
	try {
      RecordStore rs = RecordStore.openRecordStore("Settings_" + App.appName, true);
      try {
        byte[] data = rs.getRecord(1);
        ByteArrayInputStream dataBuffer = new ByteArrayInputStream(data);
        DataInputStream dataStream = new DataInputStream(dataBuffer);
        
        compactLayout = dataStream.readBoolean();
        photoCounter = dataStream.readInt();
        dataStream.close();
      }
      finally {
        rs.closeRecordStore();
      }
	}
    catch(Exception e) { return false; }
      
    return true;
  }
  
  /**
   * Redraws the screen inactive before an alert. In the normal layout message is set to an empty
   * string and panning turned off, so drawScreen draws neither the size text nor the sliders
   * behind the alert.
   */
  private static final void clearMessage() throws Exception {
    if(!compactLayout) {
      message = "";
      canPanX = false;
      canPanY = false;
    }
    
    drawScreen(false, false);
  }
}
