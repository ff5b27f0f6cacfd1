/*
 * Stand-in for the MMAPI (JSR 135) interface javax.microedition.media.control.MIDIControl, which
 * MicroEmulator's jars do not contain. Only the members the game calls; a player that has no such
 * control returns null from getControl("MIDIControl").
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MIDIControl extends Control
{
    /** Sends a short MIDI event (status byte and two data bytes). */
    void shortMidiEvent(int type, int data1, int data2);
}
