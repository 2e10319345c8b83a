package com.siemens.mp.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Siemens game API's GraphicObjectManager: paints its visible sprites into an
 * ExtendedImage in the order they were added.
 */
public class GraphicObjectManager
{
    private final Vector objects = new Vector();

    public void addObject(GraphicObject object)
    {
        objects.addElement(object);
    }

    public void paint(ExtendedImage image, int x, int y)
    {
        Graphics g = image.getImage().getGraphics();
        for (int i = 0; i < objects.size(); i++)
        {
            GraphicObject object = (GraphicObject) objects.elementAt(i);
            if (object instanceof Sprite && object.getVisible())
            {
                ((Sprite) object).paint(g, image.getImage(), x, y);
            }
        }
    }
}
