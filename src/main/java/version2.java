/*
 * Loads a MIDI file, turns its note events into timed notes grouped by track and channel, and
 * draws the first group as a scrolling bar graph in which hovering over a bar plays that note on
 * the default synthesizer. Music parses the sequence into Note objects with millisecond start and
 * end times, and sortIntoNoteSets then groups them. Graph holds the same Note objects as that
 * group, so pitch and program changes made through NoteSet show up in what Graph draws and plays.
 * Each frame scrolls the graph by speed pixels and reruns hover detection, while mouseMoved sets
 * speed from the cursor's x position and transposes all notes by octaves to match. Notes must be
 * stopped before their pitch changes, because the note-off uses the current note number.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Track;

import processing.core.PApplet;

public class version2 extends PApplet {


  /**
   * One set per track and channel pair, in order of first appearance; it stays null if setup
   * fails.
   */
  NoteSet noteSets[];

  /**
   * Null when loading failed, which draw and mouseMoved check before using it.
   */
  Graph graph;

  public void setup() {
    size(500, 500);
    smooth();
    
    try {

      // loadBytes reads the file through Processing's sketch file lookup; any failure in this
      // block leaves graph null and is only printed.
      Music music = new Music("veni-creator-spiritus.mid");
      noteSets = music.sortIntoNoteSets(music.parse());
      // The sequencer only serves to attach the sequence; hovered notes play through Graph's
      // synthesizer instead.
      music.sequencer.close();
      // Only the first set is shown; every note in it gets program 54 and drops by one octave.
      noteSets[0].setProgramNumber(54);
      noteSets[0].incrementNoteNumber(-12);
      // Graph gets the same Note objects as the set, not copies, so later changes through the set
      // reach it.
      graph = new Graph(noteSets[0].getNotes(), height, color(7, 9, 61, 127), color(16, 127, 201, 127));

    } 
    catch(Exception e) {
      println(e.getMessage());
    }

  }

  int speed = 1;

  public void draw() {

    // A nearly transparent rectangle over the whole window fades earlier frames gradually instead
    // of clearing them, which leaves trails.
    fill(11, 16, 140, 10);
    rect(0, 0, width, height);
    if(graph == null) return;
    graph.draw(); 

    // Hover is checked every frame, not only on mouse motion, because bars scroll under a still
    // cursor.
    graph.mouseMoved(mouseX, mouseY);
    // Increasing offsetX moves bars left; a negative speed scrolls backward.
    graph.offsetX += speed;
 
  }

  public void mouseMoved() {

    if(graph == null) return;
    graph.mouseMoved(mouseX, mouseY);
 
    int oldSpeed = speed;
    // Maps x in 0..499 to speeds -2..2: x 0–99 gives -2, 200–299 gives 0 and 400–499 gives 2.
    speed = mouseX / 100 - 2;
    if(oldSpeed != speed) {
      
      // shift the pitch by an octave per step of speed magnitude
      int shift = -abs(oldSpeed * 12) + abs(speed * 12);
      
      // Example: going from speed 1 to -2 gives -12 + 24 = 12, so pitch depends only on the
      // magnitude of speed, and speed ±2 sounds two octaves above speed 0.
      for(int i=0; i<noteSets.length; i++) {
        // Stopping first matters: stop sends a note-off for the current note number, so after the
        // shift it would miss the pitch that is sounding.
        noteSets[i].stopAll();
        noteSets[i].incrementNoteNumber(shift);
      }
      
      // Recomputes the pitch range after the shift; the synthesizer opens only on the first call.
      graph.prepare();
      
    }
   
  }
  
  public void destroy() {
    
    // Stops any note still sounding when the applet shuts down.
    if(noteSets == null) return;
    for(int i=0; i<noteSets.length; i++) {
      noteSets[i].stopAll();
     }
    
  }



  // classes


  class Graph {

    /**
     * Shared with the NoteSet it came from; prepare needs at least one entry.
     */
    Note[] notes;
    int height;
    int normalColor;
    int selectedColor;

    /**
     * 1 draws bars downward from the top edge, -1 upward from the bottom edge.
     */
    int verticalOrientation = 1;
    int offsetY = 0;

    /**
     * Pitch range set by prepare and used to scale bar heights.
     */
    int minNoteNumber;
    int maxNoteNumber;

    Synthesizer synthesizer;
    Receiver    receiver;

    Graph(Note[] notes, int height, int normalColor, int selectedColor) {
      this.notes = notes;
      this.height = height;
      this.normalColor = normalColor;
      this.selectedColor = selectedColor;
      prepare();
    }

    public void prepare() {

      // Starts from the first note, so an empty array throws here.
      minNoteNumber = notes[0].noteNumber;
      maxNoteNumber = notes[0].noteNumber;

      for(int i=1; i<notes.length; i++) {
        if(notes[i].noteNumber < minNoteNumber) minNoteNumber = notes[i].noteNumber;
        if(notes[i].noteNumber > maxNoteNumber) maxNoteNumber = notes[i].noteNumber;
      } 


      // The synthesizer opens once, and later calls only refresh the range; if it is unavailable,
      // receiver stays null.
      if(synthesizer == null) {
        try {
          synthesizer = MidiSystem.getSynthesizer();
          synthesizer.open();
          receiver = synthesizer.getReceiver(); 
        } 
        catch(MidiUnavailableException e) {
          println(e.getMessage());
        }
      }

    }

    public int getTimeOffsetX(long time) {
      // One pixel per 20 ms: a note starting at 1000 ms sits 50 px right of the graph origin.
      return (int)(time / 20);
    }
   
    public int getNoteWidth(Note note) {
      return getTimeOffsetX(note.duration()); 
    }

    public int getNoteHeight(Note note) {
      // Each semitone above the lowest gets height / (max - min) pixels, using integer division and
      // a range of at least 1.
      // For example, a range of 20 at height 500 gives 25 px per step, so the lowest note is 25 px
      // tall. A verticalOrientation of -1 makes the height negative so bars grow upward.
      return (note.noteNumber - minNoteNumber + 1) * (height / max(1, maxNoteNumber - minNoteNumber)) * verticalOrientation; 
    }

    public int getNoteX(Note note, int startX) {
      // Subtracting offsetX scrolls the graph: at offsetX 50, that note at 1000 ms is drawn at x
      // 0.
      return startX + getTimeOffsetX(note.startTime) - offsetX;
    }

    public void drawNote(Note note, int x, int y) {
      // The hovered note is drawn in the selected color.
      if(currentNote == note) {
        fill(selectedColor);
      }
      else {
        fill(normalColor); 
      }
      noStroke();
      rect(x, y, getNoteWidth(note), getNoteHeight(note)); 
    }

    public void draw() {

      // Baseline y: the top edge for downward bars or the bottom edge for upward ones, shifted by
      // offsetY.
      int initialOffsetY = (verticalOrientation == 1 ? 0 : height) + offsetY;

      for(int i=0; i<notes.length; i++) {
        Note note = notes[i];

        int noteX = getNoteX(note, 0);
        // Skips notes lying entirely left or right of the window.
        if(noteX <= width && noteX + getNoteWidth(note) >= 0) {  
          drawNote(note, noteX, initialOffsetY);
        }
      }

    }

    int offsetX = 0;

    Note currentNote;
    /**
     * Returns the first note in array order whose bar contains the point, edges included, or null.
     */
    public Note detect(int x, int y) {

      int initialOffsetY = (verticalOrientation == 1 ? 0 : height) + offsetY;

      for(int i=0; i<notes.length; i++) {
        Note note = notes[i];

        int noteX = getNoteX(note, 0);
        if(noteX <= width && noteX + getNoteWidth(note) >= 0) {        
          if(x >= noteX && x <= noteX + getNoteWidth(note)) {
            // For upward bars the height is negative, so the y test is flipped.
            if((verticalOrientation == 1 && y >= initialOffsetY && y <= initialOffsetY + getNoteHeight(note)) ||
                (verticalOrientation == -1 && y <= initialOffsetY && y >= initialOffsetY + getNoteHeight(note))) {
              return note;
            }
          }
        }
      }

      return null;
    }

    public void mouseMoved(int mouseX, int mouseY) {

      // A note plays only when the hovered note changes: staying on the same bar keeps it
      // sounding, moving to another bar stops the old note first, and leaving all bars stops the
      // current one.
      Note note = detect(mouseX, mouseY);
      if(note != null) {
        if(currentNote != note && currentNote != null) {
          currentNote.stop();
        }
        if(note != currentNote) {
          note.play(receiver); 
          print("note played - ");
          note.printOut();
        }     
      }
      else {
        if(currentNote != null) {
          currentNote.stop();
        } 
      }

      // currentNote also drives the highlight in drawNote.
      currentNote = note;  

    }

    public int getTotalWidth() {
      // Sums bar widths only, so gaps between notes are not counted.
      int totalWidth = 0;
      for(int i=0; i<notes.length; i++) {
        totalWidth += getNoteWidth(notes[i]);
      }
      return totalWidth;
    }

  }



  class Music {

    Sequence sequence;
    Sequencer sequencer;

    /**
     * Prints the track count, then opens the default sequencer with the sequence attached; setup
     * closes it after parsing.
     */
    Music(String fileName) throws MalformedURLException, IOException, MidiUnavailableException, 
    InvalidMidiDataException {
      byte[] bytes = loadBytes(fileName); 

      sequence = MidiSystem.getSequence(new ByteArrayInputStream(bytes)); 
      println(sequence.getTracks().length);

      sequencer = MidiSystem.getSequencer(); 
      sequencer.open(); 
      sequencer.setSequence(sequence);
    }


    public void play() {
      sequencer.start();
    }



    public Note[] parse() {

      // Milliseconds per tick as one average over the whole sequence: for example, 60,000,000 µs
      // over 96,000 ticks gives 0.625 ms per tick.
      float tickTime = ((float)sequence.getMicrosecondLength() / sequence.getTickLength()) / 1000;


      ArrayList notes = new ArrayList();

      // Maps each channel to the last program change read; the map is shared across tracks, so a
      // change read in an earlier track also applies to that channel in later tracks.
      HashMap      programInstruments = new HashMap();

      Track    track[] = sequence.getTracks();
      for (int i=0; i < track.length; i++) { 


        for (int j=0; j < track[i].size(); j++) { 
          MidiEvent midiEvent = track[i].get(j);
          if (midiEvent.getMessage() instanceof ShortMessage) {
            ShortMessage message = (ShortMessage) midiEvent.getMessage();

            if (message.getCommand() == ShortMessage.NOTE_ON && message.getData2() > 0) {   


              // A note-on ends the latest note on the same track and channel if it still sounds, so
              // each channel is treated as one voice. Notes of a chord started at the same tick end
              // with zero length and are removed later.
              Note lastNote = getLastNote(notes, i, message.getChannel());
              if(lastNote != null && lastNote.endTime > (long)(midiEvent.getTick() * tickTime)) {
                lastNote.endTime = (long)(midiEvent.getTick() * tickTime);
              }

              int   noteNumber    = message.getData1();
              int   velocity      = message.getData2();

              int   programNumber;
              if (programInstruments.containsKey(message.getChannel())) {
                programNumber   = (Integer) programInstruments.get(message.getChannel()); 
              } 
              else {
                // Channels with no program change seen yet use program 0.
                programNumber = 0;
              }
              long   startTime = (long)(midiEvent.getTick() * tickTime);
              // A note starts out lasting to the end of its track and is cut short by the next
              // note-off or note-on on its channel.
              long   endTime = (long)(track[i].ticks() * tickTime);



              notes.add(new Note(i, message.getChannel(), programNumber, noteNumber, velocity, 
              startTime, endTime));


            } 
            // A note-on of velocity 0 is a note-off.
            else if (message.getCommand() == ShortMessage.NOTE_OFF || message.getCommand() == ShortMessage.NOTE_ON) {
              // The note-off is matched by track and channel only, not by pitch, so it sets the
              // end of the latest note on that channel.
              endLastNote(notes, i, message.getChannel(), (long)(midiEvent.getTick() * tickTime));
            } 
            else if (message.getCommand() == ShortMessage.PROGRAM_CHANGE) {

              programInstruments.put(message.getChannel(), message.getData1());   
            }
          }
        } 
      }


      // Order matters: zero-length notes are removed first, so they cannot sit between two parts
      // of a note and block joining.
      removeEmptyNotes(notes);
      joinContiguousNotes(notes);


      Note notesArr[] = new Note[notes.size()];
      for(int i=0; i<notes.size(); i++) {
        notesArr[i] = (Note) notes.get(i);
      }
      return notesArr;
    }



    public Note getLastNote(ArrayList notes, int track, int channel) {
      // Searches from the end, so it finds the most recently added note on that track and channel.
      for(int i=notes.size()-1; i>=0; i--) {
        Note note = (Note)notes.get(i);
        if(note.track == track && note.channel == channel) {
          return note;
        }
      }
      return null;
    }

    public void endLastNote(ArrayList notes, int track, int channel, long endTime) {

      Note lastNote = getLastNote(notes, track, channel);
      if(lastNote != null) {
        lastNote.endTime = endTime;
      }


    } 



    public void removeEmptyNotes(ArrayList notes) {
      int i=0;
      // The index only advances when nothing was removed, so the element that slides into slot i
      // is checked too.
      while(i < notes.size()) {
        Note note = (Note) notes.get(i);
        if(note.duration() == 0) {
          notes.remove(i);         
        }
        else {
          i++;
        }
      } 
    }

    public void joinContiguousNotes(ArrayList notes) {

      int i=1;
      while(i < notes.size()) {
        Note note1 = (Note) notes.get(i - 1);
        Note note2 = (Note) notes.get(i);

        // Merges a note with the next list entry when it ends exactly where that one starts on the
        // same track, channel and pitch: pitch 60 at 0–500 and pitch 60 at 500–800 become one note
        // from 0 to 800.
        if(
        note1.endTime == note2.startTime &&
          note1.channel == note2.channel &&
          note1.noteNumber == note2.noteNumber && 
          note1.track == note2.track) {

          note1.endTime = note2.endTime;

          // i stays put, so the grown note can absorb a third contiguous one.
          notes.remove(i);
        }
        else {
          i++; 
        }
      }
    } 


    public NoteSet[] sortIntoNoteSets(Note[] notes) {

      ArrayList sets = new ArrayList();

      // Groups notes by track and channel pair; sets appear in the order of their first note and
      // keep the notes' order, and each note scans the existing sets linearly.
      for(int i=0; i < notes.length; i++) {
        boolean setFound = false;
        int j=0;
        while(!setFound && j < sets.size()) {
          NoteSet set = (NoteSet)sets.get(j);
          if(set.track == notes[i].track && set.channel == notes[i].channel) {
            set.notes.add(notes[i]); 
            setFound = true;
          }
          j++;
        }

        if(!setFound) {
          NoteSet set = new NoteSet(notes[i].track, notes[i].channel);
          set.notes.add(notes[i]);
          sets.add(set); 
        }

      }



      NoteSet setsArr[] = new NoteSet[sets.size()];
      for(int i=0; i<sets.size(); i++) {
        setsArr[i] = (NoteSet) sets.get(i);
      }
      return setsArr;
    } 

  }



  class Note {

    int track;
    int channel;
    int programNumber;
    int noteNumber;
    int velocity;

    long startTime;
    long endTime;

    /**
     * Set by play and cleared by stop; a non-null value means the note is sounding and tells stop
     * where to send the note-off.
     */
    Receiver receiver;

    Note(int track, int channel, int programNumber, int noteNumber, int velocity, long startTime, long endTime) {
      this.track = track;
      this.channel = channel;
      this.programNumber = programNumber;
      this.noteNumber = noteNumber;
      this.velocity = velocity;
      this.startTime = startTime;
      this.endTime = endTime;
    }

    /**
     * Copies the musical fields but not receiver, so a copy starts out silent.
     */
    Note(Note note) {
      this.track = note.track;
      this.channel = note.channel;
      this.programNumber = note.programNumber;
      this.noteNumber = note.noteNumber;
      this.velocity = note.velocity;
      this.startTime = note.startTime;
      this.endTime = note.endTime;      
    }
   

    public void play(Receiver receiver) {
       
      try {
        ShortMessage message = new ShortMessage();  
 
        // set program   
        message.setMessage(ShortMessage.PROGRAM_CHANGE, channel, programNumber, 0);
        // A timestamp of -1 means no timestamp; the program change goes out before each note-on,
        // so the note uses its own program.
        receiver.send(message, -1);

        // play       
        message.setMessage(ShortMessage.NOTE_ON, channel, noteNumber, velocity);   
        receiver.send(message, -1);

        this.receiver = receiver;

      } 
      catch(InvalidMidiDataException e) {
        println(e.getMessage());
      }

    }

    public void stop() {

      if(receiver != null) {
        try {
          ShortMessage message = new ShortMessage();    

          // stop     
          message.setMessage(ShortMessage.NOTE_OFF, channel, noteNumber, velocity);   
          receiver.send(message, -1);    


        } 
        catch(InvalidMidiDataException e) {
          println(e.getMessage());
        }  

        // Clearing the receiver makes a second stop do nothing.
        receiver = null;
      }
    }
    
    public boolean isPlaying() {
      if(receiver != null) {
        return true;
      }
      else {
        return false; 
      }
    }

    public long duration() {
      return endTime - startTime;
    }

    public boolean containsTime(long time) {
      // Both ends are inclusive.
      if(startTime <= time && endTime >= time) return true; 
      return false;
    }

    public void printOut() {
      print("track: ");
      print(track);
      print("; ");
      print("channel: ");
      print(channel);   
      print("; ");    
      print("programNumber: ");
      print(programNumber);
      print("; ");
      print("noteNumber: ");
      print(noteNumber); 
      print("; ");
      print("velocity: ");
      print(velocity);
      print("; ");
      print("startTime: "); 
      print(startTime);
      print("; ");
      print("endTime: ");
      print(endTime);
      print("; ");
      print("duration: ");
      println(duration());
    } 
  }


  class NoteSet {

    int track;
    int channel;

    /**
     * Raw list of Note objects in the order they were added.
     */
    ArrayList notes;

    NoteSet(int track, int channel) {
      notes              = new ArrayList();
      this.track         = track;
      this.channel       = channel;
    }   



    /**
     * Deep copy: each note is copied, so changes to the copy leave the source notes untouched.
     */
    NoteSet(NoteSet noteSet) {
      notes              = new ArrayList();
      this.track         = noteSet.track;
      this.channel       = noteSet.channel;

      for(int i=0; i<noteSet.notes.size(); i++) {
        Note note = (Note) noteSet.notes.get(i);
        notes.add(new Note(note));
      }

    }   



    /**
     * Returns a new array holding the same Note objects, so edits to its elements change the set.
     */
    public Note[] getNotes() {

      Note notesArr[] = new Note[notes.size()];
      for(int i=0; i< notes.size(); i++) {
        notesArr[i] = (Note) notes.get(i);
      }
      return notesArr;

    }


    public void incrementVelocity(int incr) {
      for(int i=0; i<notes.size(); i++) {
        ((Note)notes.get(i)).velocity += incr;
      } 

    } 

    /**
     * Changes the shared Note objects, so a Graph built from getNotes sees the new pitches; stop
     * any sounding notes first.
     */
    public void incrementNoteNumber(int incr) {

      Note[] notes = getNotes();
      for(int i=0; i<notes.length; i++) {
        notes[i].noteNumber += incr;
      } 

    }


    public void stopAll() {

      Note[] notes = getNotes();
      for(int i=0; i<notes.length; i++) {
        notes[i].stop();
      } 

    } 

    public void setProgramNumber(int programNumber) {

      Note[] notes = getNotes();
      for(int i=0; i<notes.length; i++) {
        notes[i].programNumber = programNumber;
      } 

    } 

  }




  static public void main(String args[]) {
    // Starts the sketch by class name with the given window background color.
    PApplet.main(new String[] { "--bgcolor=#F0F0F0", "version2"  });
  }
}
