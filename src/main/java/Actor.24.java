class Actor {

  public static Waypoint[] pool = new Waypoint[500];

  // what the actor is doing right now  
  int state;
 
  // what kind of actor this is
  int type;
  // position
  int posX, posY;
  // speed it moves
  int velX, velY;
  // acceleration of movement
  int accel;
 
  // game flags/settings
  int flags;
 
  // configuration values
  int[] attributes;
 
  int[] bounds;   
  // collision bounds
  int[] hitBox;   
  int[] boundsBox;   
  int actionIndex;   
  
  int layer2;

  private static boolean paused = false;

  int ownerId;

  Cinematic aiController;

  Actor leader;
 
  Actor owner;
   
  Actor target;
  
  private Actor owner2;
  
  int[] tileData;
  
  static boolean dirty = false;
  
  static int taskCounter = 0;
  

  private void runStateMachine2() {

    // The loop only repeats through the continue in state 0. Every other path ends in a return, or
    // in a break that reaches the final return.
    do {

      if(this.attributes[4] == 1)
        this.actionIndex = 1;
      else 
        this.actionIndex = 0;

      // maybe a cutscene is running
      if(this.aiController != null){
        // While a cinematic is attached, the rest of the state machine is suspended. Once it
        // finishes, it is dropped and the state logic runs in the same call.
        this.aiController.update();
        if(this.aiController.isFinished()){
          this.aiController = null;
        }
        else
          return;
      }
    
      // skip while blocked
      if(isBlocking()){
        return;
      }

      // refresh collisions
      this.refreshSlot(0);

      // check if the player touched this
      if(Game.isInside(Game.player.posX, Game.player.posY, this.boundsBox) && Game.player.owner == null){
        // Only the first actor to touch the player claims it, because owner must still be null.
        Game.player.owner = this;
        Game.playSound(0xe);
        Game.player.resetTo(5, 1);
        Game.player.state = 32;     
      }

      // behave like the actor wants
      switch(this.state){      
        
        case 1:
            // look up the actor to follow
            if(this.attributes[15] > 0){
              // The lookup result replaces owner2 on every pass while attributes[15] is positive.
              this.owner2 = Game.findActor(this.attributes[15]);
            }

            // follow owner's position
            if (this.owner2 != null){              
              this.posX = this.owner2.posX;
              this.posY = this.owner2.posY;
            }

            // change layer once the followed actor is in state 16
            if((this.owner2 == null) || (this.owner2.state != 0x10)){
              break;
            } else{
              this.layer2 = 0x15; // change layer
            }
            return;

        case 0:
            // initial setup based on attributes[5]
            this.state = 0x5;

            // These are separate ifs, not else-ifs. Any attributes[5] other than 0, 1 or 2 leaves
            // state 5, which this method does not act on.
            if(this.attributes[5] == 0){
              this.resetTo(1, -1);
              this.state = 7;
              this.velX = this.velY = 0;
            } 
            if(this.attributes[5] == 1){
              this.state = 1;
            }
            if(this.attributes[5] == 2){
              // Starts 25600 past viewBounds[2]. The speed rules of state 6 are measured against
              // the same bounds.
              this.posX = Game.viewBounds[2] + 25600;
              this.resetTo(1, -1);
              this.state = 6;
            }

            // trigger cinematic if set
            if(this.attributes[0xd] > 0){
              this.aiController = null;
              this.aiController = new Cinematic();
              int cinematicId = Cinematic.findIndex(this.attributes[0xd]);
              this.aiController.load(cinematicId, null);
              this.aiController.start();
            } else{
              return;        
            }

        // Restarts the loop in the same call so the cinematic just started gets its first update
        // at once. If it finishes at once, the state chosen above runs in this same call.
        continue;

        case 2:
          // nothing to do
          return;

        case 6:
          // pick speed depending on position
          this.refreshSlot(0);
          this.refreshSlot(1);
          this.refreshSlot(2);

          if(this.posX < Game.viewBounds[0])
            this.velX = 0xd00;
          
          else if(this.posX > (Game.viewBounds[2] - 0x7800))
            this.velX = 0x900;
          
          else   
            this.velX = 0xb00;

          // attach passenger if exists
          if((this.owner == null) && (this.attributes[8] > 0)){
            this.owner = Game.findActor(this.attributes[8]);
          }
          if(this.owner != null){
            this.owner.flags &= ~0x10;
            this.owner.flags &= ~0x20;
            this.owner.posX = this.boundsBox[0] + 0x2100; 
            this.owner.posY = this.boundsBox[1] + 0xA00;   
            this.owner.layer2 = this.layer2 + 1;
          }

          // attach front passenger if exists
          if((this.target == null) && (this.attributes[9] > 0)){
            this.target = Game.findActor(this.attributes[9]);
          }
          if(this.target != null){
            this.target.flags &= ~0x10;
            this.target.flags &= ~0x20;
            this.target.posX = (this.boundsBox[2] - 0x1700); 
            this.target.posY = this.boundsBox[1] + 0xA00;   
            this.target.layer2 = this.layer2 + 1;
          }

          // remove everything once off screen to the left
          if (this.bounds[2] < Game.viewBounds[0]){
            // This path exits without calling advance, whether it reaches return or break.
            this.markRemoved();
            if(this.leader != null)
              this.leader.markRemoved();
            if(this.owner != null)
              this.owner.markRemoved();
            if(this.target != null){
              this.target.markRemoved();
              return;
            } else{
              break;
            }
          }

          this.advance();
        return;

        // drive forward with basic AI
        case 7:
        case 0x10:
        
            this.resetTo(1, -1);

            // gradually generate speed
            if (this.state == 7)
                this.accel = 256; 
            
            // Speed is capped at 2816 (0xb00), the same as the middle cruise speed of state 6.
            // Reaching it moves the actor to state 16, which state-1 followers wait for before
            // changing layer.
            if (this.velX >= 2816){
              this.state = 16;
              this.velX = 2816;
            }
            this.refreshSlot(0);
            this.refreshSlot(1);
            this.refreshSlot(2);

            // update tile info
            int cx = this.boundsBox[0] + this.boundsBox[2] >> 1 >> 8;
            int cy = this.boundsBox[1] >> 8;
            int sqFullSize = 20;
            // The cast truncates toward zero, so centres from -19 to 19 all map to tile 0.
            cx = (int) ((double) cx / sqFullSize);
            cy = (int) ((double) cy / sqFullSize);
            if (this.tileData == null){
                // Allocated once, on first use. Only index 8 is written here.
                this.tileData = new int[25];
            }            
            this.tileData[8] = Game.tileAt(cx, cy);
            
            // stop unless the tile underneath is 1
            if (this.tileData[8] != 1) {
                this.velY = 0;    
            }

            // stop when touching a type-23 actor not tied to the player's owner
            for (int k = 0; k < Game.actorCount; k++)
              if ((Game.actors[k].type == 0x17) && (Game.actors[k].attributes[5] != 1) && (Game.player.owner != null) && (Game.player.owner.ownerId != Game.actors[k].ownerId))
              {
                // Refreshes the other actor's slot 1 so its hitBox is current for the test. This
                // actor's slots were refreshed above.
                Game.actors[k].refreshSlot(1);
                if (Game.collides(Game.actors[k].hitBox, this.hitBox)) {
                    Game.actors[k].velY = 0;    
                    this.velY = 0;  
                }
              }

            // hold still while the player is in state 1 or 2
            if((Game.player.state == 1) || (Game.player.state == 2)){
            }
            else{
              this.advance();    
            }

            // attach passenger
            if((this.owner == null) && (this.attributes[8] > 0))
              this.owner = Game.findActor(this.attributes[8]);
    
            if(this.owner != null){
                  this.owner.flags &= ~0x10;
                  this.owner.flags &= ~0x20;
                  this.owner.posX = this.boundsBox[0] + 0x2100; 
                  this.owner.posY = this.boundsBox[1] + 0xA00;   
                  this.owner.layer2 = this.layer2 + 1;
            }

            // attach front passenger
            if((this.target == null) && (this.attributes[9] > 0)){
                  this.target = Game.findActor(this.attributes[9]);
            }
            if(this.target != null){
                  this.target.flags &= ~0x10;
                  this.target.flags &= ~0x20;
                  this.target.posX = (this.boundsBox[2] - 0x1700); 
                  this.target.posY = this.boundsBox[1] + 0xA00;   
                  this.target.layer2 = this.layer2 + 1;
            }

            // exit screen cleanup
            if (this.bounds[2] < Game.viewBounds[0]){
                if(this.leader != null){
                  this.leader.markRemoved();
                }
                if(this.owner != null){
                  this.owner.markRemoved();
                }
                if(this.target != null){
                  this.target.markRemoved();
                }
              break;
            }
          
        break;

      default:
        break;

      }

      return;

    } while(true);

  }
  
  private void processTrigger() {

    switch (this.attributes[0]) {
    case 0x0:
      // start a new cinematic, replacing any running one
      if (this.attributes[1] > 0) {

        // stop older cinematic
        if (Game.cinematic != null) {
          Game.cinematic.stop();
          Game.cinematic = null;
        }
        // After the stop above this is always null, so a fresh Cinematic is created each time.
        if (Game.cinematic == null) {
          Game.cinematic = new Cinematic();
        }
        int id;
        // If the id isn't found, the new unloaded Cinematic stays in Game.cinematic and the
        // trigger is not removed.
        if ((id = Cinematic.findIndex(this.attributes[1])) >= 0) {
          Game.cinematic.load(id, null);  
          Game.cinematic.start();    
          taskCounter = 0;    
          if (Game.scene != null) {
            Game.scene.reset();
          }
          this.markRemoved();
        }

        return;
      }
      break;
    case 11:
      // run this trigger's cinematic and remove the trigger when it finishes
      if ((this.attributes[1] > 0) && (this.aiController == null)) {
        this.aiController = new Cinematic();
        this.aiController.load(Cinematic.findIndex(this.attributes[1]), null);
        this.aiController.start();
      }
      if (this.aiController != null) {
        this.aiController.update();
        if (this.aiController.isFinished()) {
          this.markRemoved();
        }
      }
      break;

    default:
      new StringBuffer().append("Unknow Type for TaskTrigger ID : ").append(this.ownerId);
    }
  }
}
