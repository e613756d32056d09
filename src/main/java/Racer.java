/*
 * Models one car: its tile-aligned position, velocities, health, nitro and charges, and a state
 * code (0 idle, 1 turning, 2 crashing, 3 hit, 4 braking or boosting, 5 repair or jump, 6 bumping).
 * Other code starts states through hit, crash, brake, startBump, useCharge and applyPush, then
 * calls update once per tick, which changes velocities only on every second tick and advances
 * animation and timers. draw culls the car against the camera and retries once shifted by the map
 * height less 336 pixels. Static upgradeLevels and GameTables rows set health, speed cap and
 * deceleration, and effect images are shared by all cars.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Racer
{
    public int state = 0;   //what action is the player doing
    private TileMap map;    //map we're on
    public int carId;

    public int posX, posY;  //player's actual position
    public int velX;        //player's x velocity
    public int accel;       //if player is turning, this is the turning speed
    public int blocked;     //if this is not 0, player cannot move
    public int velY;        //player's y velocity
    public int jumpVel;     //if player is jumping, this is an additional upward velocity
    public int health;

    /**
     * Toggled at the end of update, so velocity changes and most frame steps happen on every
     * second call.
     */
    private int frameParity; //this is either 0 or 1 - updates every second frame
    public int enabled;

    //animation & key frames
    private int frame;       //current car frame
    private int offset;      //offset the drawn car / shadow
    private int frameCount;  //how many frames per car
    public int width, halfWidth,height;  //size of one car frame

    //other variables
    public int stateTimer;   //timer for the currect state (ie if we're waggling, how much more do we do it?)
    private int altWidth, altHeight; // width and height for crash images
    private Image sprite;

    /**
     * Indexed 0 engine, 1 top speed, 2 brakes; it is null until resetUpgrades runs, so maxHealth,
     * speedCap and decel for car 0 need that call first.
     */
    public static byte[] upgradeLevels; //car upgrades for the player car only
    public int charges = 3;     //number of times we can use the car's charge
    public int nitro, nitroCharges = 6, cooldown = 0; //nitro, number of nitro charges and charge cooldown

    //images
    private static Image[] sharedImages = {null, null, null, null, null, null, null, null, null}; //shared effect images, indexed by state
    private int animFrame=0; //current animation frame for sharedImages

    public static void resetUpgrades()
    //change upgrades to default levels
    {
      upgradeLevels = new byte[3];
      upgradeLevels[0]=0;  //engine upgrade level
      upgradeLevels[1]=0;  //top speed upgrade level
      upgradeLevels[2]=0;  //brakes upgrade level
      // Resetting upgrades also restarts the run at score and level 0.
      Midlet.score=0;  //start our game at the first level
      Midlet.level=0;
    }

    
    /**
     * Indexed by Midlet.level, so only levels 0 to 7 are valid for non-player cars here.
     */
    public static final int[] enemyHealth = new int[] {80,90,100,110,120,130,140,150}; //enemy health per level
    
    public static int maxHealth(int id)
    {
      // Car 0 gains 20 per engine level: engine level 2 gives 75+40 = 115.
      if (id==0)
        return 75 + 20*upgradeLevels[0]; //player car
      else
        return enemyHealth[Midlet.level];
    }
    
    public static final int[] gears = new int[] {1,2,3,3,4,4,5,6}; //enemy gear levels
    
    private static int speedCap(int id)
    {
        // Top speed level 3 gives a cap of 17; other cars use the enemy speed table plus
        // Midlet.opponent less 2, so with opponent 2 the table value stands.
        if (id==0)
          return 14 + upgradeLevels[1]; //player car
        else
          return GameTables.enemySpeeds[Midlet.level] + Midlet.opponent - 2;

    }
    
    public static int decel(int id)
    {
      // Each call picks one of the two entries in the row at random, so calls made within one
      // update can return different steps.
      if (id == 0)
          return GameTables.decelSteps[upgradeLevels[2]][Midlet.randomRange(0,1)]; //player car
        else
          return GameTables.decelSteps[gears[Midlet.level]][Midlet.randomRange(0,1)];
    }
    
    public static int maxSpeed()
    {
      return 24;
    }
    
    
    /**
     * The carSizes row gives frame count, frame width, frame height, and the width and height of
     * the crash frame; the sprite sheet holds frames side by side, each width pixels wide.
     */
    public Racer(TileMap m, int id, int tx, int ty)
    {
        carId = id;
        map = m;
        
        //get array info for car id
        frameCount = GameTables.carSizes[carId][0];

        width = GameTables.carSizes[carId][1];
        height = GameTables.carSizes[carId][2];
        halfWidth = width/2;

        altWidth = GameTables.carSizes[carId][3];
        altHeight= GameTables.carSizes[carId][4];
        
        //load image - format is c[id].png
        try
        {
          // The sheet path is built from carId; sharedImages is static, so slots 1, 4 and 6, the
          // only ones drawAt reads, load once for all cars. A failed load is only printed and
          // leaves the fields null.
          sprite = Image.createImage(new StringBuffer().append("/chars/c").append(carId).append(".png").toString());
          
          //load shared effect images if needed
          if (sharedImages[1]==null)
            sharedImages[1] = Image.createImage("/chars/du1.png");
          
          if (sharedImages[4]==null)
            sharedImages[4]= Image.createImage("/chars/du4.png");
          
          if (sharedImages[6]==null)
            sharedImages[6]= Image.createImage("/chars/du6.png");
          
        }
        catch(Exception e) {System.out.println("failed loading car");}

        blocked = 0;
        state = 0;
        
        health = maxHealth(id);
        enabled = 1;
        
        // Only car 5 starts with nitro, so for the others hit takes the full loss from health.
        if (carId == 5)
            nitro = 100;
            
        // Centres the sprite on tile (tx, ty): with width 40, (40-28)/2 = 6, so tile 3 gives posX
        // 84-6 = 78.
        posX = tx*28-(width-28)/2;
        posY = ty*28-(height-28)/2;
    }

    public final void update()   //car update
    {

        // Cap for the speed on either axis this tick; the states below can raise or lower it.
        int nmax = speedCap(carId); //how far do we move?

        //remove charge cooldown
        if (cooldown>0)
            cooldown--;

        //adjust velocities
        if(frameParity==0)
        {
          // Braking or boosting raises the cap to maxSpeed, 24.
          if (state == 4) //brakes
              nmax = maxSpeed(); //different brakes height

          else if (state == 5 && carId == 2) //jump
          {
              // useCharge sets actionTimer to 60 for car 2, so the cap stays 2 until the timer
              // falls below 40; after that each even tick pushes upward by twice a decel step with
              // a cap of 24.
              if (actionTimer < 40)
              {
                nmax = maxSpeed(); //height
                jumpVel = -2*decel(carId); //velocity
              }
              else
                nmax = 2; //a little bit of lift
          }

          // A disabled, dead or blocked car is forced to state 0 with a cap of 0, so the steps
          // below bring its velocity back toward zero.
          if (enabled > 0 && health > 0 && blocked == 0) //we're allowed to move
          {
              velX += accel; //move left or right (can be 0 for no turning)
              velY += jumpVel; //jump up if we have to
          }
          else
          {
            state = 0; //dont allow any moving
            nmax = 0;
          }

          //limit car's speed
          if (skidding && (state ==1 ||state == 4)) //braking
          {
            // Skidding while turning or braking lowers the cap by 8, floored at 0, and velY++
            // takes one unit of forward speed, since forward motion is negative y.
            nmax -= 8;
            if (nmax<0) {nmax = 0;}
            
            velY++;
          }

          //x axis
          if (velX> nmax)
              velX -= decel(carId);
          else if (velX < -nmax)
              velX += decel(carId);

          //y axis
          if (state!=4) //normal
          {
              //normal deceleration
              if (velY < -nmax)
              {
                  // Past the cap by more than one step, velY steps back; otherwise it snaps to
                  // -nmax. With cap 14, step 3 and velY -20: 6 > 3 gives -17, then 3 > 3 fails and
                  // velY becomes -14.
                  if (-velY - nmax > decel(carId))
                      velY += decel(carId);
                  else
                      velY = -nmax;
              }
          }

          else //brakes
          {
              if (velY < -nmax)
              {
                  // While braking the snap window doubles: with cap 14 and step 3, velY -20 is
                  // within 6 of the cap and snaps straight to -14.
                  if (-velY - nmax > decel(carId)*2)
                      velY += decel(carId);
                  else
                      velY = -nmax;
              }
          }

          // velY is never left positive, so update never moves the car backward; jumpVel below
          // lasts only this even tick.
          if (velY>0)
            velY = 0;

          //kill jump velocity
          jumpVel=0;

        }

        if (state == 1) //turning
        {
            
            //turn 0 .. frameCount-1
            if (frameParity==0)
                frame = (frame+1)%frameCount;

            // effectFrames[state] is the frame count of that state's effect animation, so animFrame
            // wraps within it.
            animFrame = (++animFrame)%GameTables.effectFrames[state]; //animation frame for turn buttons
            
            if (velY == 0 && velX == 0)
                state = 0; //done turning

        }
        else if (state == 3) //hit with wall - nitro / health is deducted in hit() function
        {
            
            //move forward
            if (frameParity==0)
              frame = (frame+1)%frameCount;
            
            else if (frameParity==1)
              frame = frameCount+1; //skid frame so we can get a skid symbol
              
            // Odd ticks show frame frameCount+1 between rolling frames; the state lasts the 10
            // ticks set by hit.
            stateTimer--;

            if (stateTimer<=0  ) //waggling is over
            {
              offset=0;
              state = 0;
              stopSkid();
            }
            
                animFrame = (++animFrame)%GameTables.effectFrames[1]; //animation for exclamation
        }        
        else if(state == 6) //bumping
        {

            // A left bump shakes the car sideways with a new random accel each tick.
            if (bumpLeft)
              accel = Midlet.randomRange(-5,5); //bumping left
            
            frame = 0;
            
            animFrame = (++animFrame)%GameTables.effectFrames[state]; //animation frame for bump buttons

            stateTimer--;

            if (stateTimer<=0)
            {
              state = 0; //bumping is done
              
              // Other bumps end with hit(0), which costs no health but, for a car with nitro,
              // still removes the minimum 1 nitro and starts the 10 tick hit state.
              if (!bumpLeft) //bumps dont decrease health
                hit(0);
            }
        }
          
        else if(state == 4) //braking
        {

            //brake 0 .. frameCount-1
            if (frameParity==0)
                frame = (frame+1)%frameCount;


            animFrame = (++animFrame)%GameTables.effectFrames[state]; //animation frame for turn buttons

            stateTimer--;

            if (stateTimer<=0)
            {
              state = 0; //braking is done
              // Ending the brake state clears boosting, which stops the flame drawing in drawAt.
              boosting =false;
            }

        }

        else if(state == 2) //crashing
        {
            // frameCount+3 selects the wider crash frame in drawAt, but the lines below replace it
            // with frame 0 once stateTimer is under 15: after crash(30) the crash frame shows for
            // timer values 29 down to 15.
            frame = frameCount+3;
            
            if(carId == 3)
              {
                animFrame = (++animFrame)%GameTables.effectFrames[state]; //animate effect for car 3
              }
              
            stateTimer--;

            if (stateTimer<=0)
            {
              //crash is over
              state = 0;
              offset =0;
              frame=0;
              animFrame=0;
            }
            
            else if (stateTimer<5)
              frame= 0;
            
            else if (stateTimer<15)
              frame = 0;

            // offset, set to 5 by crash, drops by one on each even timer value from 10 down to 2,
            // moving the drawn sprite back to its spot by the time the crash ends.
            if (stateTimer>0 && stateTimer<=10 && stateTimer%2==0)
              offset--;
        }

        else if (state == 0) //not doing anything
        {
            // Any remaining velocity puts an idle car back into the turning state.
            frame = frame%frameCount; //still

            //still turning 
            if (velX !=0 || velY!=0)
              state=1;
              
            animFrame = (++animFrame)%GameTables.effectFrames[1]; //animation frame for turn buttons
        }
        
        else if (state ==5) //repair / jump
        {
          // State 5 lasts until actionTimer, counted down every tick below, reaches 0.
          if (actionTimer>0)
          {
              animFrame = (++animFrame)%GameTables.effectFrames[1]; //animation frame for turn buttons
          }
          else
          {
              state = 0;
              animFrame = (++animFrame)%GameTables.effectFrames[1]; //animation frame for turn buttons
          }
        }

        //update skidding
        if (skidding && velY < 0)
        {
            // skidFrame runs 0 to 14 and indexes shakeX and shakeY in draw.
            skidFrame=(++skidFrame)%15;

            //some skids are time based
            if (skidDuration != -1)
            {
                // A skid started with duration -1 never counts down; a timed one counts only while
                // the car moves forward.
                skidDuration--;
                if (skidDuration ==0)
                {
                    skidding = false;
                    skidFrame = 0;
                }

            }
        }

        if (actionTimer>0)
          {
            actionTimer--;
          }

        //adjust parity to have the car move every 2 frames
        frameParity = (frameParity+1)%2;
        
    }
 
    public boolean boosting = false;
    
    public final void hit(int dec) //did we just hit something, dec = how much health do we lose
    {
        frame = 0; //start back at 0 frame
        
        //reset action timers
        
        actionTimer = 0;
        stateTimer = 10; //waggling
        offset =0;

        //decrease health or nitro
        if (nitro > 0)
        {
          // With nitro, two thirds of the loss come from nitro and one third from health: dec 9
          // takes 6 nitro and 3 health, dec 1 takes 1 nitro and no health.
          int ndec = (2*dec)/3; //how much fuel we lose
          int hdec = (dec)/3; //how much health we lose
          
          //minimum decrease
            if (ndec<=0) {ndec=1;}
            
            nitro-=ndec;
            health-=hdec;
        }
        else
        {
          health-=dec;
        }

        // Every hit enters the waggle state for the 10 ticks set above.
        state = 3;
    }
    
    /**
     * Paired per-frame shake offsets added to the drawn position while skidding.
     */
    private static final int[] shakeX = new int[] {0,0,0,-1,-1,1,-1,1,1,1,-1,0,1,1,0,1} ; //horizontal skidding displacement, 16 frames
    private static final int[] shakeY = new int[] {-1,-1,1,0,0,1,-1,0,0,-1,0,0,-1,-1,1,1}; //vertical skidding displacement, 16 frames

    public int actionTimer; //car action timer, ticks to 0
    
    public final boolean useCharge() //boost if we can
    {

        // Every car has charges; a charge fails while a previous action still runs or none are
        // left.
        if (actionTimer<=0 && charges != 0)
        {
            if (carId == 2)
                actionTimer = 60; //jump
                
            else if(carId == 3)
                actionTimer = 50;
                
            else if(carId == 5)
            {
              animFrame = 0;
              actionTimer = 15;
            }
            else
                actionTimer = 10;

            // Each car's timer length fixes how long state 5 lasts; car 2 also reads it to time
            // the jump.
            state=5;
            charges--;

            return true;
        }

        return false;
    }
    
    /**
     * -1 means a skid without a time limit.
     */
    private int skidDuration=0; //how long we're skidding - if we're sliding, this is -1
        
    public final void startSkid(int duration) //start skidding
    {
        skidDuration = duration; //set how long we're skidding
        skidding = true; //we're skidding
    }

    private void stopSkid() //stop skidding
    {
        skidFrame = 0;        //stop skid frame
        skidding = false;
    }

    public final void brake(int length, boolean boost) //length and boosting
    {
      // A plain brake always starts; a boost needs a nitro charge and spends one, and with none
      // left the call changes nothing.
      if ( (boost && nitroCharges>0)  || !boost)
      {
        state = 4;          //BOOSTING
        stateTimer = length;
        
        boosting = boost;
  
        if (boost)
          nitroCharges--;
        
        offset=0;
        
        stopSkid();
      }
    }
    
    public boolean skidding = false;  
    public int skidFrame = 0; 

    private boolean bumpLeft = false; 
    
    public final void startBump(int length, boolean left)
    {
        state = 6;        
        animFrame = 0;
        stateTimer = length;
        
        // bumpLeft chooses between the random sideways shake and the hit at the end of update.
        bumpLeft = left;
    } 

    public final void crash(int time) //length
    {
        // Only sideways motion stops; velY is kept.
        velX = 0; //stop moving in any direction
        accel = 0;
        frame = 0; //normal frame

        state = 2;          //CRASHING
        stateTimer = time;
        
        boosting = false;
        
        offset=5;           //shift drawn sprite
    }
    
    public final void applyPush(int change, boolean down) //movement
    {
      // Both branches add change: down adds it before the clamp, up only if velY stays negative.
      // From velY -3 an up push of 2 gives -1, one of 4 is ignored, and a down push of 4 gives 1,
      // clamped to 0.
      if (down) //push down
        velY += change;
      
      else //up
      
        if (velY + change < 0)
            velY += change;

      if (velY>0)
            velY = 0;
    }

    public final void draw(Graphics g, int x,int y)      //car draw
    {
        // Shake applies only while skidding in a non-idle state.
        if(skidding && state != 0)
        {
            drawAt(g,posX+shakeX[skidFrame],posY+shakeY[skidFrame],x,y,true);
        }
        else
            drawAt(g,posX,posY,x,y,true);

    }

    private void drawAt(Graphics g, int nx,int ny,int x,int y, boolean retry) //player on screen coordinates
    {
        // When Midlet.night the ground image is drawn above the car, so the cull box is stretched
        // upward by its height less 5.
        int newy = ny;
        int newh = height;
        
        if (Midlet.night)
        {
          newy += -Midlet.backgroundImage.getHeight()+5;
          newh += Midlet.backgroundImage.getHeight()-5;
        }
        
        // x and y are the camera's top-left in map pixels; everything is drawn at its position
        // minus them.
        if(Collision.overlaps(nx,newy,width,newh,x,y,Midlet.screenWidth,Midlet.screenHeight))
        {
            if(state == 2)
            {
                //draw crash frame underneath
                int bx = (frameCount)*width;
                // The crash underlay uses the sheet column just after the normal frames, shifted
                // by offset+2.
                g.drawRegion(sprite,bx,0,width,height,0, nx-x+offset+2, ny-y+offset+2,0);
            }

            if (frame!=frameCount+3) //not the crash frame
            {
            
              //buttons
              if (state!=2)
              {
                // Effect frames differ in width and sit side by side, so the source x is the sum
                // of the earlier widths: widths 5 and 7 put frame 2 at x 12.
                int xoffset = 0;
                //draw turn indicator
                
                for (int i=0;i<animFrame;i++)
                  xoffset+= GameTables.indicatorWidths[1][i];
                
                g.drawRegion(sharedImages[1],xoffset,0, GameTables.indicatorWidths[1][animFrame],GameTables.indicatorHeights[1],0, nx + halfWidth-x-GameTables.indicatorWidths[1][animFrame]/2,  ny + height/4 -y,0);
                
                //draw exclamation
                xoffset = 0;
                
                // The exclamation strip is the row below the indicator row in the same image.
                int yoffset = GameTables.indicatorHeights[1];
                
                int miny = 0;
                
                miny = ny+height;
                
                if (carId == 5)
                    miny += 4;
                    
                miny -= GameTables.effectHeights[1]/2;
                
                //center on screen
                miny -= y;
                
                int ndiff = 0 - GameTables.effectWidths[1][animFrame]/2;
                
                for (int i=0;i<animFrame;i++)
                  xoffset+= GameTables.effectWidths[1][i];
                
                g.drawRegion(sharedImages[1],xoffset, yoffset, GameTables.effectWidths[1][animFrame],GameTables.effectHeights[1],0, nx + halfWidth-x+ndiff,miny,0);
                
              }
              
              //particles / flames and bump key
              if ((state == 4 && boosting) || (state == 6 && bumpLeft))
              {
                int xoffset = 0;
                
                int miny = 0;
                
                int ndiff = 0;
                
                // Only states 4 and 6 reach here, which index the loaded shared image slots and
                // their table rows.
                int st = state;
                
                if (st == 4)
                {
                  miny = ny+height-2;
                  
                  if (carId ==3)
                    miny-=15;
                  else if (carId == 1)
                    miny-=5;
                  
                  ndiff = 0 - GameTables.effectWidths[st][animFrame]/2;
                }
                
                else //bumping
                {
                  miny = ny+height/2;
                  
                  if (carId == 5)
                    miny += height/6;
                    
                  miny -= GameTables.effectHeights[st]/2;
                  
                  ndiff = 0 - GameTables.effectWidths[st][animFrame]/2;
                }
                
                for (int i=0;i<animFrame;i++)
                  xoffset+= GameTables.effectWidths[st][i];
                
                g.drawRegion(sharedImages[st],xoffset,0,GameTables.effectWidths[st][animFrame],GameTables.effectHeights[st],0, nx + halfWidth-x+ndiff,miny-y,0);
                
              }
            }
            //done drawing panels/buttons
            
            if (frame==frameCount+3)
            {
              // The crash frame is wider, so it is shifted left by half the extra width, and the
              // ground image is drawn over it.
              g.drawRegion(sprite,frame*width, 0,altWidth,altHeight,0, nx-x-(altWidth-width)/2-offset, ny-y-offset,0);
              
              //draw ground over the car
              if (Midlet.night)
                g.drawImage(Midlet.backgroundImage,nx-x-offset+(width-Midlet.backgroundImage.getWidth())/2-(altWidth-width)/2, ny-y-offset-Midlet.backgroundImage.getHeight()+5, 0);
              
            }
          else
          {
              //draw ground under the car
              if (Midlet.night)
                g.drawImage(Midlet.backgroundImage,nx-x-offset+(width-Midlet.backgroundImage.getWidth())/2, ny-y-offset-Midlet.backgroundImage.getHeight()+5, 0);
                            
              g.drawRegion(sprite,frame*width, 0,width,height,0, nx-x-offset, ny-y-offset,0);
            } 
        }
        
        else if(retry) //if we're off screen, try to draw car twice
        {
            // One retry shifted by the map height less 336 lets a car near the top or bottom edge
            // show on the other side; retry false stops further retries.
            if (ny < 336)
            {
                drawAt(g,nx,ny+(map.pixelHeight-336),x,y,false);                
            }
            
            else if (ny > map.pixelHeight-336)
            {
              drawAt(g,nx,ny-(map.pixelHeight-336),x,y,false);
              
            }
            
        }
    }
}
