/**
 * Static help pages for the aiming phases. selected is the page shown, 0..3, or -1 for none. Every
 * page has two layouts, chosen by the profile passed to drawPage.
 */
final class Aim 
{
    /**
     * keySprite is an 18x17 and tileSprite a 16x16 source rectangle, shared by every page.
     */
    public static final void init( final GolfCanvas mainCanvas )
    {
        // Navigation restarts on the first page and disarmed. keySprite and tileSprite are null
        // until these calls, so init must run before drawPage or any page method draws.
        Aim.selected = 0;
        Aim.armed = false;
    
        Aim.keySprite = GameGraphics.makeRect( 25, 0, 18, 17 );
        Aim.tileSprite = GameGraphics.makeRect( 0, 0, 16, 16 );
        
        GameGraphics.makeRect( 43, 0, 16, 19 );
    }

    /**
     * profile 2 picks the first layout and any other value the Alt one. A pageId outside 0..3 draws
     * only the background.
     */
    public static final void drawPage( final byte pageId, final int profile )
    {
        // Draw background tiles
        for ( int i = 0; i < 9; i++ )
        {
            // The two loops lay a 9-column by 10-row grid of 16x16 tiles from images[4] starting
            // at (16, 13), so the background spans x 16..159 and y 13..172; every page draws over
            // it.
            for ( int j = 0; j < 10; j++ )
            {
                GameGraphics.drawSprite( Aim.tileSprite, (short)( 16 + i * 16 ), (short)( 13 + j * 16 ), GameGraphics.images[ 4 ] );
            }
        }
        
        // Each case chooses its layout with its own profile test; for example pageId 2 with
        // profile 0 runs shootMenuAlt, and with profile 2 runs shootMenu.
        switch ( pageId )
        {
            case 0:
            {
                if ( profile == 2 )
                {
                    Aim.viewMenu();
                }
                else
                {
                    Aim.viewMenuAlt();
                }
                break;
            }
            
            case 1:
            {
                if ( profile == 2 )
                {
                    Aim.selectMenu();
                }
                else
                {
                    Aim.selectMenuAlt();
                }
                break;
            }
            
            case 2:
            {
                if ( profile == 2 )
                {
                    shootMenu();                    
                }
                else
                {
                    shootMenuAlt();                    
                }
                break;
            }
            
            case 3:
            {
                if ( profile == 2 )
                {
                    treesMenu();
                }
                else
                {
                    treesMenuAlt();
                }
                break;
            }
        }
    }

    /**
     * Profile-2 layout of page 0. Each of the two icon rows shows two key caps joined by OR and a
     * 21x21 icon from images[2] at x 110. Each digit is drawn 4 px right and 3 px below its key
     * cap, so the cap at (49, 80) carries its label at (53, 83). The heading and caption lines
     * pass -1 as x.
     */
    public static final void viewMenu() 
    {
        GameGraphics.drawSmallText( "VIEW", -1, 22 );
        GameGraphics.drawSmallText( "COURSE", -1, 44);
        
        // iconSprite is a scratch field that gets a new makeRect result before every icon, so
        // after any page returns it holds only the last icon's rectangle. Icon source rows in
        // images[2] step by 42 (0, 42, 84, 126), always at x 0.
        Aim.iconSprite = GameGraphics.makeRect( 0, 126, 21, 21);
        GameGraphics.drawSprite( Aim.iconSprite, (short)110, (short)80, GameGraphics.images[ 2 ] );
        
        Aim.iconSprite = GameGraphics.makeRect( 0, 42, 21, 21 );
        GameGraphics.drawSprite( Aim.iconSprite, (short)110, (short)122, GameGraphics.images[ 2 ] );
        
        GameGraphics.drawSprite( Aim.keySprite, (short)49, (short)80, GameGraphics.images[ 12 ] );
        GameGraphics.drawSprite( Aim.keySprite, (short)91, (short)80, GameGraphics.images[ 12 ] );
        GameGraphics.drawSprite( Aim.keySprite, (short)49, (short)121, GameGraphics.images[ 12 ] );
        GameGraphics.drawSprite( Aim.keySprite, (short)91, (short)121, GameGraphics.images[ 12 ] );      
        // The lone key cap at the bottom (y 148) goes with the NEXT PHASE caption on every page
        // except the shoot page, where it sits beside SHOOT!.
        GameGraphics.drawSprite( Aim.keySprite, (short)49, (short)148, GameGraphics.images[ 12 ] );
    
        GameGraphics.drawText("3", 53, 83);
        GameGraphics.drawText("8", 95, 83);
        GameGraphics.drawText("OR", 69, 83);
        GameGraphics.drawText("4", 53, 124);
        GameGraphics.drawText("7", 95, 124);
        GameGraphics.drawText("OR", 69, 124);
        GameGraphics.drawText("*", 53, 151);
    
        GameGraphics.drawText("SCROLL", -1, 104);
        // Profile-2 captions carry two leading spaces and the bottom key cap sits at x 49; the Alt
        // layouts drop the spaces and move that key cap to x 31.
        GameGraphics.drawText("  NEXT", -1, 146);
        GameGraphics.drawText("  PHASE", -1, 158);
    }

    /**
     * Alt layout of page 0: one key cap per row at x 69 instead of a pair, and the icons move left
     * from x 110 to x 97; headings and captions match viewMenu.
     */
    public static final void viewMenuAlt() 
    {
        GameGraphics.drawSmallText("VIEW", -1, 22);
        GameGraphics.drawSmallText("COURSE", -1, 44);
       
        Aim.iconSprite = GameGraphics.makeRect(0, 126, 21, 21);
        GameGraphics.drawSprite( Aim.iconSprite, (short)97, (short)80, GameGraphics.images[2] );
       
        Aim.iconSprite = GameGraphics.makeRect(0, 42, 21, 21);
        GameGraphics.drawSprite( Aim.iconSprite, (short)97, (short)122, GameGraphics.images[2] );
      
        GameGraphics.drawSprite( Aim.keySprite, (short)69, (short)80, GameGraphics.images[12] );
        GameGraphics.drawSprite( Aim.keySprite, (short)69, (short)121, GameGraphics.images[12] );
        GameGraphics.drawSprite( Aim.keySprite, (short)31, (short)148, GameGraphics.images[12] );

        GameGraphics.drawText("2", 73, 83);
        GameGraphics.drawText("8", 73, 124);
        GameGraphics.drawText("5", 35, 151);

        GameGraphics.drawText("SCROLL", -1, 104);
        GameGraphics.drawText("NEXT", -1, 146);
        GameGraphics.drawText("PHASE", -1, 158);
    }

    /**
     * Profile-2 layout of page 1: a 2x2 grid of icons, rect row 84 in the left column (x 37) and
     * row 0 in the right (x 124), at y 93 and 129, each with a key cap 18 px higher. The digit
     * offsets inside the caps differ: 1 sits 5 px right of its cap, the others 4.
     */
    public static final void selectMenu() 
    {
       GameGraphics.drawSmallText("SELECT", -1, 22);
       GameGraphics.drawSmallText("CLUB", -1, 44);
      
       Aim.iconSprite = GameGraphics.makeRect(0, 84, 21, 21);
       GameGraphics.drawSprite( Aim.iconSprite, (short)37, (short)93, GameGraphics.images[2] );
       
       Aim.iconSprite = GameGraphics.makeRect(0, 0, 21, 21);
       GameGraphics.drawSprite( Aim.iconSprite, (short)124, (short)93, GameGraphics.images[2] );
      
       Aim.iconSprite = GameGraphics.makeRect(0, 84, 21, 21);
       GameGraphics.drawSprite( Aim.iconSprite, (short)37, (short)129, GameGraphics.images[2] );
       
       Aim.iconSprite = GameGraphics.makeRect(0, 0, 21, 21);
       GameGraphics.drawSprite( Aim.iconSprite, (short)124, (short)129, GameGraphics.images[2] );
       
       GameGraphics.drawSprite( Aim.keySprite, (short)39, (short)75, GameGraphics.images[12] );
       GameGraphics.drawSprite( Aim.keySprite, (short)39, (short)111, GameGraphics.images[12] );
       GameGraphics.drawSprite( Aim.keySprite, (short)120, (short)75, GameGraphics.images[12] );
       GameGraphics.drawSprite( Aim.keySprite, (short)120, (short)111, GameGraphics.images[12] );
       
       GameGraphics.drawSprite( Aim.keySprite, (short)49, (short)148, GameGraphics.images[12] );
       GameGraphics.drawText("1", 44, 78);
       GameGraphics.drawText("2", 43, 114);
       GameGraphics.drawText("0", 124, 78);
       GameGraphics.drawText("9", 124, 114);
       GameGraphics.drawText("*", 53, 151);
       GameGraphics.drawText("CHANGE", -1, 80);
       GameGraphics.drawText("CLUB", -1, 92);
       GameGraphics.drawText("AIM", -1, 121);
       GameGraphics.drawText("  NEXT", -1, 146);
       GameGraphics.drawText("  PHASE", -1, 158);
    }

    /**
     * Same icons and key-cap positions as selectMenu; only the digits on the caps, the bottom key
     * cap and the caption spacing differ.
     */
    public static final void selectMenuAlt() 
    {
       GameGraphics.drawSmallText("SELECT", -1, 22);
       GameGraphics.drawSmallText("CLUB", -1, 44);
       
       Aim.iconSprite = GameGraphics.makeRect(0, 84, 21, 21);
       GameGraphics.drawSprite( Aim.iconSprite, (short)37, (short)93, GameGraphics.images[2] );
       
       Aim.iconSprite = GameGraphics.makeRect(0, 0, 21, 21);
       GameGraphics.drawSprite( Aim.iconSprite, (short)124, (short)93, GameGraphics.images[2] );
       
       Aim.iconSprite = GameGraphics.makeRect(0, 84, 21, 21);
       GameGraphics.drawSprite( Aim.iconSprite, (short)37, (short)129, GameGraphics.images[2] );
       
       Aim.iconSprite = GameGraphics.makeRect(0, 0, 21, 21);
       GameGraphics.drawSprite( Aim.iconSprite, (short)124, (short)129, GameGraphics.images[2] );
       
       GameGraphics.drawSprite( Aim.keySprite, (short)39, (short)75, GameGraphics.images[12] );
       GameGraphics.drawSprite( Aim.keySprite, (short)39, (short)111, GameGraphics.images[12] );
       GameGraphics.drawSprite( Aim.keySprite, (short)120, (short)75, GameGraphics.images[12] );
       GameGraphics.drawSprite( Aim.keySprite, (short)120, (short)111, GameGraphics.images[12] );
       
       GameGraphics.drawSprite( Aim.keySprite, (short)31, (short)148, GameGraphics.images[12] );
       GameGraphics.drawText("1", 44, 78);
       GameGraphics.drawText("4", 43, 114);
       GameGraphics.drawText("3", 124, 78);
       GameGraphics.drawText("6", 124, 114);
       GameGraphics.drawText("5", 35, 151);
       GameGraphics.drawText("CHANGE", -1, 80);
       GameGraphics.drawText("CLUB", -1, 92);
       GameGraphics.drawText("AIM", -1, 121);
       GameGraphics.drawText("NEXT", -1, 146);
       GameGraphics.drawText("PHASE", -1, 158);
    }

    /**
     * GolfGame.powerMeter and aimMeter must already exist, or this page throws
     * NullPointerException. Only the meter frames are drawn, without pointers.
     */
    public static final void shootMenu() 
    {    
       GameGraphics.drawSmallText("SHOOT!", -1, 24);
       
       GameGraphics.drawSprite( Aim.keySprite, (short)49, (short)148, GameGraphics.images[12]);
       GameGraphics.drawText("*", 53, 151);

       // The meter frames are drawn at the fixed points (54, 80) and (54, 120), not at the meters'
       // own x and y, so this page does not follow where the game places the meters.
       GameGraphics.drawSprite( GolfGame.powerMeter.rect, (short)54, (short)80, GameGraphics.images[9] );
       GameGraphics.drawSprite( GolfGame.aimMeter.rect, (short)54, (short)120, GameGraphics.images[9] );

       // Four leading spaces here and none in shootMenuAlt; the caption shares the bottom row with
       // the key cap instead of a NEXT PHASE pair.
       GameGraphics.drawText( "    SHOOT!", -1, 152 );
       
       GameGraphics.drawText( "POWER", -1, 54 );
       GameGraphics.drawText( "MAXIMUM", 29, 67 );
       GameGraphics.drawText( "DIRECTION", -1, 107 );
    }

    public static final void shootMenuAlt() 
    {    
       GameGraphics.drawSmallText("SHOOT!", -1, 24);
       
       GameGraphics.drawSprite( Aim.keySprite, (short)31, (short)148, GameGraphics.images[12] );
       GameGraphics.drawText("5", 35, 151);
       
      GameGraphics.drawSprite( GolfGame.powerMeter.rect, (short)54, (short)80, GameGraphics.images[9] );
      GameGraphics.drawSprite( GolfGame.aimMeter.rect, (short)54, (short)120, GameGraphics.images[9] );
       
       GameGraphics.drawText("SHOOT!", -1, 152);
       GameGraphics.drawText("POWER", -1, 54);
       GameGraphics.drawText("MAXIMUM", 29, 67);
       GameGraphics.drawText("DIRECTION", -1, 107);
    }

    /**
     * Page 3 is text only: the heading, the bottom key cap and a four-line message from y 75 to
     * 111 in 12 px steps.
     */
    public static final void treesMenu() 
    {
       GameGraphics.drawSmallText( "TREES", -1, 24 );
       GameGraphics.drawSprite( Aim.keySprite, (short)49, (short)148, GameGraphics.images[12] );
       
       GameGraphics.drawText( "*", 53, 151 );
       GameGraphics.drawText( "  NEXT", -1, 146 );
       GameGraphics.drawText( "  PHASE", -1, 158 );

       GameGraphics.drawText( "USE", -1, 75 );
       GameGraphics.drawText( "7I  8I  9I", -1, 87 );
       GameGraphics.drawText( "TO AVOID", -1, 99 );
       GameGraphics.drawText( "THE TREES", -1, 111 );
    }

    /**
     * Same message lines as treesMenu; only the key cap position, its digit and the caption
     * spacing differ.
     */
    public static final void treesMenuAlt()
    {
       GameGraphics.drawSmallText( "TREES", -1, 24 );
       GameGraphics.drawSprite( Aim.keySprite, (short)31, (short)148, GameGraphics.images[12] );
        
       GameGraphics.drawText( "5", 35, 151 );
       GameGraphics.drawText( "NEXT", -1, 146 );
       GameGraphics.drawText( "PHASE", -1, 158 );

       GameGraphics.drawText( "USE", -1, 75 );
       GameGraphics.drawText( "7I  8I  9I", -1, 87 );
       GameGraphics.drawText( "TO AVOID", -1, 99 );
       GameGraphics.drawText( "THE TREES", -1, 111 );
    }

    /**
     * Rectangles from GameGraphics.makeRect; keySprite and tileSprite are set once in init and
     * reused by every page.
     */
    static short[] iconSprite;
    static short[] tileSprite;
    static short[] keySprite = null;

    /**
     * selected is the open page, or -1 when help is closed; optionCount 4 matches the four pages
     * drawPage handles, and both navigate and drawSelected bound selected by it.
     */
    public static byte selected = 0;
    public static byte optionCount = 4;

    /**
     * When true, the next navigate call closes help whatever the key and clears the flag; init
     * sets it to false.
     */
    public static boolean armed;

    /**
     * Key -7 moves forward: from page 3 it reaches optionCount and closes help (-1), and from -1
     * it lands on page 0, reopening help. Key -6 moves back but stops at 0 and leaves -1
     * unchanged. Key 53 closes help, and any other key does nothing.
     */
    public static final void navigate( final int key) 
    {
       if ( Aim.armed ) 
       {
          Aim.selected = -1;
          Aim.armed = false;

          return;
       }

       if ( key == -7 ) 
       {
          ++Aim.selected;

          if ( Aim.selected >= Aim.optionCount ) 
          {
             Aim.selected = -1;
          }
       }
       else if ( key == -6) 
       {
          if ( Aim.selected > 0 ) 
          {
             --Aim.selected;
          }
       }
       else if ( key == 53 ) 
       {
          Aim.selected = -1;
       }
    }

    /**
     * Draws only while 0 <= selected < optionCount; when help is closed nothing is drawn, not even
     * the tile background. System.gc is only a hint to the VM, requested before and after the page
     * is drawn.
     */
    public static final void drawSelected( final int profile ) 
    {
       final byte selection = Aim.selected;

       if ( selection >= 0 && Aim.optionCount > selection ) 
       {
          System.gc();
          
          drawPage( Aim.selected, profile );
    
          System.gc();
          return;
       }
    }
}
