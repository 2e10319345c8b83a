package com.siemens.mp.game;

/**
 * Stand-in for the Siemens game API's GraphicObject: something a GraphicObjectManager paints,
 * shown or hidden.
 */
public class GraphicObject
{
    private boolean visible = true;

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public boolean getVisible()
    {
        return visible;
    }
}
