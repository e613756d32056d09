/*
 * Paints the full-screen briefing or loading panel onto the given Graphics: a black background,
 * the briefing image in the top right, a framed message box under it filled with the wrapped
 * Midlet.message, and a status line chosen by MainCanvas.gameOver and Midlet.playing. While
 * Midlet.paused only one centred text line is drawn.
 */
import javax.microedition.lcdui.Graphics;

public final class LoadingScreen
{ 

	//starting point
	public static void drawLoading(Graphics g)
    {
    	System.out.println("loading1");
    	int scrw = Midlet.screenWidth;
    	int scrh = Midlet.screenHeight;

        //clear backscreen
    	g.setColor(0x0);
    	g.fillRect(0,0,scrw,scrh);
        
        if(!Midlet.paused)
        {
	    	//draw message
	    	int messageheight = scrh-10-18-Midlet.briefingImage.getHeight();
	    	
	    	//draw briefing
	    	g.drawImage(Midlet.briefingImage,scrw-15-Midlet.briefingImage.getWidth(), 10, 0);
	    	
	    	g.setColor(0xFFFFFF);
	    	g.drawRect(10,scrh-messageheight-18,scrw-20-1,messageheight-1);
	    	g.setColor(0x808080);
	    	g.drawRect(11,scrh-messageheight-18+1,scrw-20-3,messageheight-3);
	        
	        int ew = Midlet.edgeImage.getWidth()/2;
	        
	        g.drawRegion(Midlet.edgeImage, 0, 0, ew, ew, 0, 10, scrh-messageheight-18, 0);
	        g.drawRegion(Midlet.edgeImage, 0, 0, ew, ew, 2, scrw-10-ew, scrh-messageheight-18, 0);
	        g.drawRegion(Midlet.edgeImage, 0, 0, ew, ew, 3, scrw-10-ew, scrh-18-ew, 0);
	        g.drawRegion(Midlet.edgeImage, ew, 0, ew, ew, 0, 10, scrh-18-ew, 0);
	        
	        g.drawImage(Midlet.linkImage, 40, scrh-messageheight-18+2-Midlet.linkImage.getHeight(),0);
	
	    	Midlet.font.drawWrapped(g, Midlet.message,20,scrh-messageheight-18+7,scrw-40,0,false);
	    	
	    	if(MainCanvas.gameOver)
	    	{
	    		//end game screen
	    		Midlet.drawMenuIcon(g,0,5,Midlet.screenHeight-5-Midlet.softKeyImage.getHeight());
				Midlet.drawMenuIcon(g,1,Midlet.screenWidth-5-Midlet.softKeyImage.getWidth(),Midlet.screenHeight-5-Midlet.softKeyImage.getHeight());
	    	}
	    	else if(!Midlet.playing)
	    	{
	    		//briefing
				Midlet.font.drawString(g,Midlet.textTable[2],scrw/2,scrh-14-2,1,false);
			}
			else
			{
				//game started
				Midlet.font.drawString(g,Midlet.textTable[1],scrw/2,scrh-14-2,1,false);
			}
		
		}
		else //paused
		{
			Midlet.font.drawString(g,Midlet.textTable[1],scrw/2,(scrh-14)/2,1,false);
		}
		
		System.out.println("loading2");
    }

}
