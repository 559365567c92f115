/*
 * Drives the version2 sketch and its inner Music, Note, NoteSet and Graph classes from JUnit. One
 * sketch is launched before all tests and disposed after them, and every test reaches it through
 * the static field. Music tests parse either the bundled file or a sequence written to a temporary
 * file, then check the notes and sets. Graph tests check hit detection and hover playback on a
 * small two-bar graph, while others set the sketch's mouseX and call its handlers directly.
 * Helpers turn notes into short strings and capture standard output so lists and printed lines
 * compare as text.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;

/** The sketch's jobs, through its own classes. Runs under a display (Xvfb) and the sound stand-in. */
public class version2Test {

  /**
   * Shared by every test and set once in start, so a test that changes its mouse position or
   * octave puts it back.
   */
  static version2 sketch;

  @BeforeClass
  public static void start() throws Exception {
    sketch = new version2();
    PApplet.runSketch(new String[] { "version2" }, sketch);
    // Two frames means setup has run and at least one draw followed; the 20 s deadline stops a
    // stalled display from hanging the run.
    long deadline = System.currentTimeMillis() + 20000;
    while (sketch.frameCount < 2 && System.currentTimeMillis() < deadline) Thread.sleep(50);
    // Stop the draw loop, so that it moves neither the graph nor the mouse's note during a test.
    sketch.noLoop();
    Thread.sleep(200);
  }

  @AfterClass
  public static void stop() {
    sketch.dispose();
    // Both the sketch and its window are disposed, so no frame stays open after the class ends.
    sketch.frame.dispose();
  }

  static String describe(version2.Note n) {
    // For example, track 0, channel 1, program 0, key 50 from 500 to 800 ms reads 0/1 p0 n50
    // 500-800.
    return n.track + "/" + n.channel + " p" + n.programNumber + " n" + n.noteNumber + " " + n.startTime + "-" + n.endTime;
  }

  static List<String> describe(version2.Note[] notes) {
    List<String> out = new ArrayList<String>();
    for (version2.Note n : notes) out.add(describe(n));
    return out;
  }

  static String printed(Runnable action) {
    PrintStream old = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Autoflush sends each println to the buffer at once, and the finally restores the real stream
    // even if the action throws.
    System.setOut(new PrintStream(buffer, true));
    try {
      action.run();
    } finally {
      System.setOut(old);
    }
    return buffer.toString();
  }

  @Test
  public void startShowsFirstSetAtProgram54AnOctaveDown() throws Exception {
    assertTrue(sketch.frameCount > 0);
    version2.Music music = sketch.new Music("veni-creator-spiritus.mid");
    // The reference set comes straight from the file, so it holds the notes before the sketch
    // moved them to program 54 and down an octave.
    version2.Note[] file = music.sortIntoNoteSets(music.parse())[0].getNotes();
    version2.Note[] shown = sketch.noteSets[0].getNotes();
    assertEquals(file.length, shown.length);
    for (int i = 0; i < file.length; i++) {
      assertEquals(54, shown[i].programNumber);
      assertEquals(file[i].noteNumber - 12, shown[i].noteNumber);
      // assertSame, not equals: the graph holds the very notes of the first set, so changes to
      // them show in the graph.
      assertSame(shown[i], sketch.graph.notes[i]);
    }
    music.sequencer.close();
  }

  /** Ticks of 2 ms each: 250 ticks a quarter at the default 120 beats a minute. */
  @Test
  public void parseEndsJoinsAndTimesNotesAndGroupsThemBySetOfFirstAppearance() throws Exception {
    Sequence sequence = new Sequence(Sequence.PPQ, 250);
    Track first = sequence.createTrack();
    add(first, ShortMessage.PROGRAM_CHANGE, 0, 5, 0);
    add(first, ShortMessage.NOTE_ON, 0, 60, 0);
    add(first, ShortMessage.NOTE_OFF, 0, 60, 100);
    add(first, ShortMessage.NOTE_ON, 0, 60, 100);  // joined to the 60 before it
    add(first, ShortMessage.NOTE_ON, 0, 62, 200);  // ends the 60
    add(first, ShortMessage.NOTE_ON, 1, 50, 250);  // never ended, program 0
    add(first, ShortMessage.NOTE_ON, 0, 64, 300);  // a chord: the 64 ends at once and is dropped
    add(first, ShortMessage.NOTE_ON, 0, 67, 300);
    add(first, ShortMessage.NOTE_OFF, 0, 67, 400);
    Track second = sequence.createTrack();
    add(second, ShortMessage.NOTE_ON, 0, 70, 0);
    add(second, ShortMessage.NOTE_OFF, 0, 70, 50);
    add(second, ShortMessage.NOTE_ON, 0, 70, 100);  // after a rest: the 70 before it keeps its end
    second.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 70, 0), 150));  // velocity 0 ends it
    add(second, ShortMessage.NOTE_ON, 0, 70, 200);
    add(second, ShortMessage.NOTE_OFF, 0, 70, 250);
    File file = File.createTempFile("parse", ".mid");
    file.deleteOnExit();
    // Type 1 keeps the two tracks apart in the file, so parse sees track numbers 0 and 1.
    MidiSystem.write(sequence, 1, file);

    version2.Music music = sketch.new Music(file.getAbsolutePath());
    version2.Note[] notes = music.parse();
    // At 2 ms a tick, the 60 runs from tick 0 to the 62 at tick 200, 0-400 ms. The unended 50 runs
    // to tick 400, the last event, 500-800 ms. Program 5 on channel 0 also reaches track 1.
    assertEquals(List.of("0/0 p5 n60 0-400", "0/0 p5 n62 400-600", "0/1 p0 n50 500-800",
        "0/0 p5 n67 600-800", "1/0 p5 n70 0-100", "1/0 p5 n70 200-300", "1/0 p5 n70 400-500"), describe(notes));

    version2.NoteSet[] sets = music.sortIntoNoteSets(notes);
    // The three sets match the three track and channel pairs, in the order each pair first occurs
    // in the parsed list.
    assertEquals(3, sets.length);
    assertEquals(List.of("0/0 p5 n60 0-400", "0/0 p5 n62 400-600", "0/0 p5 n67 600-800"), describe(sets[0].getNotes()));
    assertEquals(List.of("0/1 p0 n50 500-800"), describe(sets[1].getNotes()));
    assertEquals(List.of("1/0 p5 n70 0-100", "1/0 p5 n70 200-300", "1/0 p5 n70 400-500"), describe(sets[2].getNotes()));
    music.sequencer.close();
  }

  static void add(Track track, int command, int channel, int noteNumber, long tick) throws Exception {
    // NOTE_ON gets velocity 80 so it counts as a start; every other command gets 0.
    track.add(new MidiEvent(new ShortMessage(command, channel, noteNumber, command == ShortMessage.NOTE_ON ? 80 : 0), tick));
  }

  /** Two bars, 1000 ms (50 px) each: 60 is 250 px tall, 62 is 750 px. */
  static version2.Graph twoBars() {
    version2.Note[] notes = {
      sketch.new Note(0, 0, 54, 60, 80, 0, 1000),
      sketch.new Note(0, 0, 54, 62, 80, 1000, 2000) };
    return sketch.new Graph(notes, 500, 0, 0);
  }

  @Test
  public void detectFindsTheBarUnderAPointInBothOrientations() {
    version2.Graph graph = twoBars();
    // Bars are 50 px wide, so x 25 falls on the 60 and x 75 on the 62; bars hang from y 0, so y
    // 300 misses the 250 px bar, and x 150 lies past both.
    assertSame(graph.notes[0], graph.detect(25, 100));
    assertSame(graph.notes[1], graph.detect(75, 300));
    assertNull(graph.detect(25, 300));
    assertNull(graph.detect(150, 10));

    // At -1 bars rise from the bottom of the 500 px height: the 60 covers y 250 to 500, taking 400
    // and missing 100.
    graph.verticalOrientation = -1;
    assertSame(graph.notes[0], graph.detect(25, 400));
    assertNull(graph.detect(25, 100));

    graph.verticalOrientation = 1;
    graph.offsetX = 50;
    // With offsetX 50, the point at x 10 must hit the second bar, which spans 50 to 100.
    assertSame(graph.notes[1], graph.detect(10, 100));
  }

  @Test
  public void hoverPlaysTheNoteUnderTheMouseOnce() {
    version2.Graph graph = twoBars();
    version2.Note a = graph.notes[0], b = graph.notes[1];
    String out = printed(() -> graph.mouseMoved(25, 100));
    assertTrue(out, out.startsWith("note played - track: 0; channel: 0; programNumber: 54; noteNumber: 60;"));
    assertTrue(a.isPlaying());

    // A move within the same bar prints nothing, so a note plays only when the bar under the mouse
    // changes.
    assertEquals("", printed(() -> graph.mouseMoved(30, 100)));

    graph.mouseMoved(75, 100);
    assertFalse(a.isPlaying());
    assertTrue(b.isPlaying());

    // x 300 is past both bars, so leaving them stops the sounding note; the last move repeats this
    // so no note outlives the test.
    graph.mouseMoved(300, 100);
    assertFalse(b.isPlaying());
    assertTrue(printed(() -> graph.mouseMoved(75, 100)).startsWith("note played - "));
    graph.mouseMoved(300, 100);
  }

  @Test
  public void mouseXSetsSpeedAndShiftsSetsByOctaves() {
    version2.Note[] notes = sketch.noteSets[0].getNotes();
    int before = notes[0].noteNumber;
    try {
      sketch.mouseX = 350;
      sketch.mouseMoved();
      // A note already sounding lets the next move show that an octave shift stops every note in
      // the set.
      notes[1].play(sketch.graph.receiver);

      sketch.mouseX = 450;
      sketch.mouseMoved();
      assertEquals(2, sketch.speed);
      assertEquals(before + 12, notes[0].noteNumber);
      for (version2.Note n : notes) assertFalse(n.isPlaying());
      assertEquals(notes[0].noteNumber, sketch.graph.notes[0].noteNumber);

      sketch.mouseX = 0;
      sketch.mouseMoved();
      assertEquals(-2, sketch.speed);
      // At mouseX 0 the speed turns negative but the set keeps the octave it had.
      assertEquals(before + 12, notes[0].noteNumber);

      sketch.mouseX = 250;
      sketch.mouseMoved();
      assertEquals(0, sketch.speed);
      assertEquals(before - 12, notes[0].noteNumber);
    } finally {
      // Back at 350 the set returns to its starting octave, as the final assertion checks, so
      // later tests see the notes start left.
      sketch.mouseX = 350;
      sketch.mouseMoved();
      sketch.noteSets[0].stopAll();
    }
    assertEquals(before, notes[0].noteNumber);
  }

  @Test
  public void destroySilencesEveryNote() {
    version2.Note[] notes = sketch.noteSets[0].getNotes();
    notes[0].play(sketch.graph.receiver);
    notes[2].play(sketch.graph.receiver);
    // Both notes were started through the graph's receiver, and destroy alone must stop them.
    sketch.destroy();
    for (version2.Note n : notes) assertFalse(n.isPlaying());
  }

  @Test
  public void playRunsTheSequencer() throws Exception {
    version2.Music music = sketch.new Music("veni-creator-spiritus.mid");
    music.play();
    // isRunning is checked right after play, so play starts the sequencer before it returns.
    assertTrue(music.sequencer.isRunning());
    music.sequencer.close();
  }
}
