/*
 * Stand-in for the MMAPI (JSR 135) interface javax.microedition.media.control.TempoControl, which
 * MicroEmulator's jars do not contain. Only the members the game calls; a player that has no such
 * control returns null from getControl("TempoControl").
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface TempoControl extends Control
{
    /** Tempo in milli-beats per minute. */
    int getTempo();

    /** Sets the tempo in milli-beats per minute; returns the tempo that was set. */
    int setTempo(int millitempo);
}
