/*
 * Holds a tile grid and placed objects for one map and draws them behind a scrolling camera. The
 * constructor builds 14 composite 28-pixel tiles from sheets chosen by mapChar[mapId] and loads 11
 * object images, using the night folder when Midlet.night. render alternates two screen-sized
 * buffers: it copies the last frame shifted by the scroll since then, redraws only the strips that
 * came into view, then draws objects straight onto the target. Callers set objectCount, call
 * allocateObjects, then placeObject, and fill tile with values 1 to 14.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
    //width and height in TILES
    public int width, height;

    public int pixelWidth, pixelHeight;

    /**
     * Indexed [column][row]; values are 1-based, since drawTiles reads images[t-1].
     */
    public byte[][] tile;

    private Image[] images;
    private Image[] objImages;
    private Image[] buffers;

    /**
     * Camera position of the last render, used to shift the old buffer and pick strips to redraw.
     */
    public int lastX, lastY;

    /**
     * False forces a full tile draw on the next render.
     */
    public boolean drawn = false;
    
    /**
     * mapId picks the letter prefixing this map's image files, so it must be 0 to 3.
     */
    public static final char[] mapChar = new char[] {'S','W','D','C'};

    public int mapId;

    public TileMap(int w, int h, int levelIndex, int id)
    {
        width = w;
        height = h;
        mapId = id;

        tile = new byte[width][height];

        pixelWidth = width*28;
        pixelHeight = height*28;

        //buffers
        
        buffers = new Image[2];
        
        // Two screen-sized buffers, cleared to black, that render alternates between.
        for (int i=0; i<2; i++)
        {
          buffers[i] = Image.createImage(Midlet.screenWidth, Midlet.screenHeight);
          buffers[i].getGraphics().setColor(0X00000000);
          buffers[i].getGraphics().fillRect(0,0,Midlet.screenWidth,Midlet.screenHeight);
        }

        // A load failure is only printed, which leaves later images unset.
        try
        {
          loadTiles(mapChar[mapId]);
          System.out.println("loaded tiles!");
          
          loadObjects(mapChar[mapId]);
          System.out.println("loaded objs!");
          
        }
        catch (Exception e)
        {
          System.out.println("map load err"+ e);
        }
    }

    public int objectCount; //how many objects on the map
    
    public int[] objX;       //in PIXELS
    public int[] objY;

    public byte[] objType;
    
    public int[] objW;
    public int[] objH;
    
    private void loadObjects(char ch) throws IOException
    {
      int objectKinds = 11;
      
      objImages = new Image[objectKinds];
      
      objW = new int[objectKinds];
      objH = new int[objectKinds];
      
      for (int i=0; i<objectKinds; i++)
      {
        String str="";
        // Objects 0, 1, 5 and 6 are map specific: for mapId 0, object 1 loads from S_obj1.png.
        if (i < 2 || i == 5 || i == 6) //map specific
          str+=(ch+"_");
        
        //load obj
        if (Midlet.night && (i==1 || i==3 || i==5 || i==6 || i==7))
          objImages[i] = Image.createImage("/night/"+str+"obj"+i+".png");
        else
          objImages[i] = Image.createImage("/images/"+str+"obj"+i+".png");
          
        System.out.println(str+"obj"+i+".png");
      }
      
      //get width and heights
      for (int i=0; i<objectKinds; i++)
      {
        // Sizes are kept for culling in drawObject and centring in placeObject.
        objW[i] = objImages[i].getWidth();
        objH[i] = objImages[i].getHeight();
      }
      
    }

    private void loadTiles(char ch) throws IOException
    {
        images = new Image[14];

        for (int i=0; i<images.length; i++)
            images[i] = Image.createImage(28, 28);

        //load
        Image set;
        
        Image overlaySet;

        if ( Midlet.night)
        {
          set = Image.createImage("/night/"+ch+"_tiles.png");
          overlaySet = Image.createImage("/night/"+ch+"_otiles0.png");
        }
        else
        {
          set = Image.createImage("/images/"+ch+"_tiles.png");
          overlaySet = Image.createImage("/images/"+ch+"_otiles0.png");
        }
        //get otiles123.png
        Image otiles = Image.createImage("/images/otiles123.png");

        //create all tiles

        for (int i=0; i<14; i++)
        {
            // Base source x is 49 for tiles 1 to 4 and 11 to 13, otherwise 21.
            Graphics g = images[i].getGraphics();

            //draw base tile
            g.drawRegion(set,((i > 0 && i < 5) || i>=11 ? 7*7:3*7),0,28,28,0,0,0,0);

            if((i > 1 && i < 5) || i >=11)
            {
				if(i >= 11)
				{
					//draw special tiles
					g.drawRegion(otiles,0,0,28,28,0,0,0,0);
				}
				
                // Tiles 2 and 12 copy the 7-pixel strip at x 0 onto their left edge, 3 and 13 the
                // same strip onto the right edge at 21, and 4 the 14-pixel strip at x 7 onto the
                // middle; tiles 11 to 13 get the otiles image first.
                switch(i)
                {
                case 2:
                case 12:
                    g.drawRegion(set,0,0,7,28,0,0,0,0);
                    break;
                case 3:
                case 13:
                    g.drawRegion(set,0,0,7,28,0,21,0,0);
                    break;
                case 4:
                    g.drawRegion(set,7,0,14,28,0,7,0,0);
                    break;
                default:
                    break;
                }
            }
            
            else             //map specific overlay tiles
            {
                // Tiles 5 to 10 take consecutive 28-pixel cells from the overlay sheet: tile 7
                // reads x 56.
                if(i >= 5 && i < 11)
                {
                    //draw special tiles
                    g.drawRegion(overlaySet,(i-5)*28,0,28,28,0,0,0,0);
                    
                System.out.println("!!+"+i);
                }
            }
        }

        //release source images
        System.gc();
    }

    /**
     * Afterwards render cannot run, since the tile images and buffers are gone.
     */
    public final void release()
    {
        try
        {
          images = null;
          objImages = null;
          buffers[0] = null;
          buffers[1] = null;
        }
        catch(Exception e)
        {
        }
        
        //release source images
        System.gc();
    }

    public final void render(Graphics g, int bx, int by)
    {

        //draw 0, 0 of map at point bx, by

      //flip buffer
       int lastFilled = bufferFilled;
       
       // The buffer drawn last frame becomes the source and the other one is rebuilt.
       if (bufferFilled==0)
        bufferFilled=1;
       
       else
        bufferFilled=0;
        
       Graphics bg = buffers[bufferFilled].getGraphics();
        
        if(drawn) //we can use the previous image
        {
          //swap in the new one

          bg.setColor(0x00000000);
          bg.fillRect(0,0,Midlet.screenWidth, Midlet.screenHeight);

          // Shifts the old frame by the scroll: from lastX 100 to bx 104 it lands at -4, leaving a
          // 4-pixel strip on the right for drawTiles.
          bg.drawImage(buffers[lastFilled],lastX-bx,lastY-by,0);
          
          drawTiles(bg, bx, by, true);
        }
        else
        {

          //we draw the whole tiles
          
          drawTiles(bg, bx, by, false);
          
          drawn = true; //we DO have something
        }

        //just draw the new one
        g.drawImage(buffers[bufferFilled],0,0,0);

        //draw tile objects at bx,by
        drawObjects(g,bx,by);
        
        // Stored for the next render's shift.
        lastX = bx;
        lastY = by;
    }
	
    private int bufferFilled=0; //0 or 1

    private void drawTiles(Graphics g, int bx, int by, boolean shifted)
    {
      //draw map
        if(bx<0)
        {
            // Only a negative x is clamped; by is used as given.
            bx=0;
        }
        
        int inc=28;
        // With bx 100, col is 3 and dx is 16, so drawing starts at x -16.
        int col = bx / inc, row = by / inc; //column and row of the top left tile we're looking at
        int dx = bx % inc, dy = by % inc; //adjust this screen by dx and dy so that we're slightly left and upwards of the starting tile
        int startX=-dx, startY=-dy;

        //draw loop
        int tilesAcross = 2+(Midlet.screenWidth/inc), tilesDown = 2+(Midlet.screenHeight/inc);
        
        //first pass draws the new columns, second pass the new rows
        for (int pass=0; pass<2; pass++)
        {
          //get borders

          int r1 = 0;
          int w1 = 0;
          
          // tilesDown and tilesAcross add two tiles to the screen size to cover partly visible
          // tiles at both edges.
          int r2 = tilesDown;
          int w2 = tilesAcross;
          
          if (shifted)
          {
            // Without movement the shifted copy is already complete.
            if (lastX==bx && lastY==by)
              return;

            if (pass==0)
            {
                if (lastX < bx)
                {
                  // Moving right redraws the last three columns, moving left the first three; with
                  // no horizontal move this pass is skipped, and the second pass does the same for
                  // rows.
                  w1 = w2-3;
                }
                else if (lastX > bx)
                  w2 = 3;
                else
                {
                  continue;
                }
            }
            else
            {
                if (lastY < by)
                {
                  r1 = r2-3;
                }
                else if (lastY > by)
                  r2 = 3;
                else
                {
                  continue;
                }
            }
          }
          else
          {
            // A full draw covers every row in the first pass, so the second pass is not needed.
            if (pass==1)
              return;
          }
          
          // Clamped so the loops never index past the map's last row or column.
          if (r2+row>height)
            r2 = height-row;

          if (w2+col>width)
            w2 = width-col;

          int ty=startY+(r1*28);
          
          for (int h=r1; h<r2; h++)
          {
            int tx = startX + (w1*28);
            for (int w=w1; w<w2; w++)
            {
                byte t = tile[w+col][h+row];

                g.drawImage(images[t-1],tx,ty,0);

                tx+=inc;
            }
            
            ty+=inc;
          }
        }
    }
    
    /**
     * Centres the object on tile (X, Y): width 40 on tile 2 gives 56-6 = 50; obj must be below
     * objectCount after allocateObjects.
     */
    public final void placeObject(int obj, int id, int X, int Y) //in TILES
    {
      //center on tile
      objX[obj] = X*28-(objW[id]-28)/2;
      
      objY[obj] = Y*28-(objH[id]-28)/2;
      
      objType[obj] = (byte)id;
    }
    
    private void drawObjects(Graphics g,int currentX, int currentY)
    {
      //draw num objects on screen
      for (int i=0; i<objectCount; i++)
        drawObject(g, i, objX[i], objY[i],currentX,currentY, true);
    }
    
    /**
     * Draws in camera space; a culled object with wrap set gets one retry shifted by the map
     * height less 336, so objects near the top or bottom show across the wrap.
     */
    private void drawObject(Graphics g,int obj, int X,int Y, int cx,int cy, boolean wrap)
    {
      int on = objType[obj];
      
      if(Collision.overlaps(X,Y,objW[on],objH[on],cx,cy,Midlet.screenWidth,Midlet.screenHeight))
      {
        //draw
        g.drawImage(objImages[on],X-cx,Y-cy,0);
      }
      else if(wrap)
      {
        //try again
        if (Y>pixelHeight-336)
          drawObject(g,obj,X,Y-(pixelHeight-336),cx,cy,false);
        else if (Y<336)
          drawObject(g,obj,X,Y+(pixelHeight-336),cx,cy,false);
      }
    }
    
    /**
     * Must run after objectCount is set and before placeObject, and drops any earlier placements.
     */
    public final void allocateObjects()
    {
      //create object arrays based on num objects

      objX = new int[objectCount];
      objY = new int[objectCount];
      objType = new byte[objectCount];
    }
}
