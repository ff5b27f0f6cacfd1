/*
 * Runs a screen state machine whose current state is held in frameCounter3, starting at 1. Each
 * tick() runs any pending state change, the first-frame setup, key sampling, pause-menu input and
 * the state's update through handleMessage. refresh() then redraws. A state change is requested by
 * storing the target in pendingState and setting dimScreen: the next tick sends message 3, swaps
 * the states and sends message 0. hideNotify and showNotify send messages 5 and 4, and for some
 * states showNotify schedules a delayed sound that tick() plays later. The class also marks the
 * flags a loaded script uses and loads a string table into labels.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;

public final class World extends MathUtil implements Updatable {
	static boolean active = true;
    private static boolean loaded;
    public static DialogBox dialog;
    public static Actor cursor;
    /**
     * State that was current before the last switch, copied in tick() just before frameCounter3
     * takes pendingState.
     */
    private static int lastScene;
    public static int frameCounter3;
    /**
     * Target state for the next switch; -1 when none is pending. It is only applied once dimScreen
     * is set.
     */
    private static int pendingState;
    private static boolean dimScreen;
    /**
     * When true, the next tick resets animTick and elapsedTicks and sends message 0 to set up the
     * current state.
     */
    private static boolean firstFrame;
    private static int animTick;
    private static int elapsedTicks;
    private static boolean flagP;
    private static boolean animating;
    
    public static int bonusCount = 0;
    private static int hintTimer = 0;
    /**
     * Sound id scheduled by showNotify, or -1 when nothing is scheduled; hintTimer counts the
     * ticks until it may play.
     */
    private static int lastLayout = -1;
    // set to 1 for every flag the loaded script refers to
    private static int[] requiredFlags = new int[53];

    public static final int[] keyCodesB = {0, 1, -1, -1, -1, 23, 3, 4, 0, 6, -1, 25, 9, -1, 37, -1, 8, 29, -1, -1, 18, 33,
            39, 48};

    public static final int[] typeThreeFlags = {2};

	public static final int[] dirOffsets = {0, 33, 32};
    
    public static final int[] keyCodesA;
    public static final int[] typeFifteenFlags;
    public static String[] labels;
    private static int lastCursorX;
    private static int lastAction;
    private static boolean flagT;
    public static int level;
    public static boolean active2;
    private static boolean menuConfirmed;
    private static int menuMode;
    public static int keyRepeat;
    private static boolean popupState;
    private static boolean flagO;
    private static Ticker ticker;
    private static byte[] scriptBytes;
    public static int dynamicCount;
    static int deaths;
    private static int lastKey;
    private static int idleTicks;
    /**
     * Index of the key found pressed on the last tick (0 when none); when it changes from a
     * nonzero value, lastKey keeps the old one.
     */
    private static int idleState;
    public static boolean autoFire;
    private static int ambientCooldown;
    private static int cooldownB;
    private static int lastVolume;
    public static InputHandler displayCanvas;
    
    /**
     * Starts in state 1 with no pending state, and sets firstFrame so the first tick runs the
     * state's setup message 0.
     */
    World(final Object first, final Object second) {
        super(first, second);
		displayCanvas = InputHandler.getInstance(this);
		World.frameCounter3 = 1;
        lastScene = -1;
        pendingState = -1;
        dimScreen = false;
        firstFrame = true;
        animTick = 0;
        elapsedTicks = 0;
    }
        
    
    /**
     * Sends message 2 before drawing in both branches. While not paused, the scene is drawn every
     * call except while a switch to state 19 is pending. While paused, drawing happens only when
     * animating or needsRefresh is set.
     */
    final void refresh() {
    	final World world = this;
    	if (!World.active2) {
		    	world.handleMessage(2);
		    	if (pendingState != 19) {
		    		drawScene();
		    	}
		    	World.animating = true; 		
		} else if (World.animating || MathUtil.needsRefresh) {
		        world.handleMessage(2);
		    	// The cursor and action values are copied first, so all three drawing calls in
		    	// this pass use the same values.
		    	final int n = World.lastCursorX;
		    	final int lastAction = World.lastAction;
		    	final boolean flagT = World.flagT;
		    	
		    	// An overlay is drawn under the scene first; its arguments depend on whether menu
		    	// mode 1 shows a popup. The overlay for the current action and cursor is drawn
		    	// over the scene afterwards.
		    	if(World.menuMode == 1) {

		            if(World.popupState == true) {
		            	drawOverlay(2, 0, flagT);
		            } else {
		            	drawOverlay(-1, 0, flagT);
		            }
		    	} else {
		    		drawOverlay(-1, -1, flagT);
		    	}
		    	drawScene();
		    	drawOverlay(lastAction, n, flagT);
		    	World.animating = true;
	    }
    }

    
    public final void tick() {
    	World.bonusCount++;
        // A pending refresh is handled as a full hide/show cycle, which also reschedules the
        // delayed sound in showNotify.
        if (MathUtil.needsRefresh) {
            this.hideNotify();
            this.showNotify();
        }
        
        final World world = this;


        // The switch runs before the firstFrame check, so the new state gets its setup message 0
        // in the same tick.
        if (World.dimScreen) {
            world.handleMessage(3);
            World.dimScreen = false;
            World.firstFrame = true;
            World.lastScene = World.frameCounter3;
            World.frameCounter3 = World.pendingState;
            World.pendingState = -1;
        }
        if (World.firstFrame) {
        	World.firstFrame = false;
        	World.animTick = 0;
        	World.elapsedTicks = 0;
        	world.handleMessage(0);
        }
        // index of the first pressed key, 0 when none is pressed
        int n2 = 0;
        // Scans the 25 key slots for the first with a positive state. A press in slot 0 gives the
        // same result as no press.
        while (true) {
            if (n2 >= 25) {
                n2 = 0;
                break;
            }
            if (MathUtil.keyStates[n2] > 0) {
                break;
            }
            ++n2;
        }
        if (World.idleState != n2) {
            if (World.idleState != 0) {
                World.lastKey = World.idleState;
                World.idleTicks = 0;
            }
        	World.idleState = n2;
        }
        World.idleTicks++;
        if (displayCanvas != null) {
            displayCanvas.update();
        }
        
									
        if (World.active2) {
        	if(World.menuMode == 1) {
        		// The mask 1028 tested below has only bits that are also in 3332, so keyRepeat is
        		// chosen only among inputs that already passed this test.
        		if( checkFlags(1, 3332) 
            			) {
        			playSound(20, 1);
        			World.animating = true;
        			
                      if(checkFlags(1, 0b100_0000_0100) ) {
                      	World.keyRepeat = 1;
                      }else {
                    	  World.keyRepeat = 0;
                      }
                      
        		}
        	}

            // Menu mode 1 accepts a different confirm mask. The sound played depends on keyRepeat
            // as last set above.
            if(checkFlags(1, World.menuMode == 1 ? 49184 : 16416)) { 
            	if (World.keyRepeat == 1) {
                    playSound(12, 1);
                } else {
                    playSound(21, 1);
                }
                World.level = 3;
                World.menuConfirmed = true;
            }
            
        	if(World.menuMode == 1 && World.popupState == true
        		&& checkFlags(1, 65536)
        	) {
        		playSound(21, 1);
        		World.flagO = false;
        		World.level = 3;
        	}
            // updatePause may clear active2. If it does, message 1 runs in this same tick, so the
            // state updates on the frame it is unpaused.
            updatePause(true);
        	
        	if(!World.active2) {
        		world.handleMessage(1);
        	}
        } else {
            world.handleMessage(1);
        }
        World.animTick++;
        World.elapsedTicks += MathUtil.frameTime;
        
        // hintTimer is decremented on every tick while a sound is scheduled. It starts at 16, so
        // the sound is first tried on the 17th tick: ticks 1 to 16 bring it down to 0. In state 17
        // the timer keeps going below zero until isSceneReady returns true.
        if (lastLayout >= 0) {
        	if(hintTimer <= 0 ) {
        		switch(World.frameCounter3) {

    			case 3:
    			case 6:
    			case 7:
    			case 8:
    			case 10:
    			case 11:
    			case 15:
    			case 18:
    			case 22:
    			case 23:
    				// The scheduled sound plays only with autoFire on and lastVolume 0, but it is
    				// cleared either way.
    				if (autoFire && World.lastVolume == 0) {
    					World.playSound(lastLayout, 0);
    	            }
    	            lastLayout = -1;
    	            break;
    	            
    			case 25:
    				if (autoFire && World.lastVolume == 0) {
    					World.playSound(lastLayout, 0);
    	            }
    	            lastLayout = -1;
    	            break;
    	            
    			case 17:
    				if(isSceneReady()) {
    					if (autoFire && World.lastVolume == 0) {
	  						World.playSound(lastLayout, 0);
	  		            }
	  		            lastLayout = -1;
    				}
    				break;
    				
    			// Any other state drops the scheduled sound without playing it.
    			default:
    				lastLayout = -1;
    		}
        	}
        	hintTimer--;
        }
    	Ticker.update();
        
        if (World.ambientCooldown > 0) {
            World.ambientCooldown--;
        }
        if (World.cooldownB > 0) {
            World.cooldownB--;
        }
        
    }

    
    
    
    public final void hideNotify() {
    	// Only states 1, 2 and 4, and anything at or below 2, leave pausedInGame false.
    	if(World.frameCounter3 <= 2 || World.frameCounter3 == 4) {
    		Config.pausedInGame = false;
    	}else {
    		Config.pausedInGame = true;
    	}
    	
    	super.hideNotify();
        handleMessage(5);
    	
    }
    
    public final void showNotify() {
        super.showNotify();
        handleMessage(4);
        // Schedules sound 0 to be tried 16 ticks later for the listed states. State 17 schedules
        // nothing here.
        switch (World.frameCounter3) {
        
            case 3:
            case 6:
            case 7:
            case 8:
            case 10:
            case 11:
            case 15:
            case 18:
            case 22:
            case 23:
                lastLayout = 0;
                hintTimer = 2 * 8;
                break;
                
            case 25:
            	
            	lastLayout = 0;
                hintTimer = 2 * 8;
            	break;
            case 17:
            	
            default:
            	break;
        }
        
        switch (World.frameCounter3) {
            case 3:
            case 6:
            case 8:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 18:
                // State 3 releases the pointer only while paused, state 8 only while not paused,
                // and the other listed states always do.
                if (World.frameCounter3 == 3 ? !World.active2 : (World.frameCounter3 == 8 && World.active2)) {
                	break;
                }                
                this.pointerReleased(0, 0);
                break;
            default:
                break;
        }
    }

    
    /**
     * Requires scriptBytes to be loaded. Each record is a count byte followed by that many 16-bit
     * little-endian values, at most 30 of them. The first value is the record type and the fifth
     * value selects an entry in a per-type table. For example, a type 5 record marks flag
     * keyCodesB[5] = 23, and a type 3 record whose fifth value is 0 marks typeThreeFlags[0] = 2.
     */
    private static void initFlags() {
        for (int i = 0; i < 53; ++i) {
            requiredFlags[i] = 0;
        }
        final short[] array = new short[30];
        int n = 0;
        // Flags 47 and 51 are marked whatever the script contains.
        requiredFlags[47] = 1;
        requiredFlags[51] = 1;
        while (n < scriptBytes.length) {
            final byte b = scriptBytes[n++];
            for (int i = 0; i < b; ++i) {
                // The low byte is masked to stay unsigned and the high byte keeps its sign, so
                // bytes 0x34, 0x12 give 0x1234.
                array[i] = (short) ((scriptBytes[n++] & 0xFF) + (scriptBytes[n++] << 8));
            }
            // A -1 entry in keyCodesB means that record type needs no flag of its own.
            if (array[0] < World.keyCodesB.length && World.keyCodesB[array[0]] != -1) {
                requiredFlags[World.keyCodesB[array[0]]] = 1;
            }
            if (array[0] == 3 && array[4] < World.typeThreeFlags.length && World.typeThreeFlags[array[4]] >= 0) {
                requiredFlags[World.typeThreeFlags[array[4]]] = 1;
            }
            if (array[0] == 4 && array[4] < World.keyCodesA.length && World.keyCodesA[array[4]] >= 0) {
                requiredFlags[World.keyCodesA[array[4]]] = 1;
            }
            if (array[0] == 15 && array[4] < World.typeFifteenFlags.length && World.typeFifteenFlags[array[4]] >= 0) {
                requiredFlags[World.typeFifteenFlags[array[4]]] = 1;
            }
            if (array[0] == 0 && array[4] < World.dirOffsets.length && World.dirOffsets[array[4]] >= 0) {
                requiredFlags[World.dirOffsets[array[4]]] = 1;
            }
            if (array[0] == 1) {
            	requiredFlags[World.dirOffsets[0]] = 1;
            }
            if (array[0] == 21) {
            	requiredFlags[World.dirOffsets[1]] = 1;
            }
            if(array[0] == 11) {
            	requiredFlags[25] = 1;
            }
        }
    }
    

    /**
     * With customUtf8 on, the encoding name "UTF-8" is decoded by MathUtil.decodeUtf8. Every other
     * case uses the platform String constructor. Any exception, such as an unsupported encoding
     * name, returns null instead of throwing.
     */
    private static String decodeString(final byte[] array, final int n, final int n2, final String s) {
        String s2;
        try {
            if (Config.customUtf8) {
                if (!s.equals("UTF-8")) {
                    s2 = new String(array, n, n2, s);
                } else {
                    s2 = MathUtil.decodeUtf8(array, n, n2);
                }
            } else {
                s2 = new String(array, n, n2, s);
            }
        } catch (Exception ex) {
            s2 = null;
        }
        return s2;
    }
    
    
    /**
     * Reads entry n of pack s as a count followed by count cumulative end offsets, then the string
     * bytes. Label j spans from the previous end offset (0 for the first) to its own. For example,
     * offsets 3 and 7 give labels of 3 and 4 bytes. Every exception is swallowed, leaving labels
     * null or partly filled.
     */
    private static void loadStrings(final String s, final int n) {
        try {
            MathUtil.openPack(s);
            MathUtil.loadEntry(n);
            final byte[] data = MathUtil.getEntryBytes(n);
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
            World.labels = null;
            MathUtil.skipHeader(byteArrayInputStream);
            final int count = MathUtil.readInt(byteArrayInputStream);
            World.labels = new String[count];
            final int[] array = new int[count];
            for (int i = 0; i < count; ++i) {
                array[i] = MathUtil.readInt(byteArrayInputStream);
            }
            // The last end offset is the total length of the string bytes. With a count of 0 this
            // access throws, leaving labels as an empty array.
            final byte[] array2 = new byte[array[count - 1]];
            MathUtil.readFully(byteArrayInputStream, array2, 0, array2.length);
            byteArrayInputStream.close();
            MathUtil.closePack();
            for (int j = 0; j < count; ++j) {
                if (j == 0) {
                    World.labels[j] = decodeString(array2, 0, array[j], MathUtil.encoding);
                } else {
                    World.labels[j] = decodeString(array2, array[j - 1], array[j] - array[j - 1], MathUtil.encoding);
                }
            }
        } catch (Exception ex) {
            try {
                MathUtil.closePack();
            } catch (Exception ex2) {
            }
        }
    }
    

    /**
     * Draws the effect only when loaded is set. The status text is always drawn, with anchor 20,
     * which is TOP | LEFT in MIDP Graphics, and loaded is always cleared.
     */
    private static void releaseResources() {
        if (loaded) {
            MathUtil.setGraphics(MathUtil.getBufferGraphics());
            Painter.prepare(2, 0, 0, 0);
            queueEffect(MathUtil.graphics, 1879048192);
            MathUtil.setGraphics((Graphics) null);
        }
        MathUtil.drawText(MathUtil.graphics, MathUtil.getStatusText(), 0, 0, 20);
        loaded = false;
    }

		
}
