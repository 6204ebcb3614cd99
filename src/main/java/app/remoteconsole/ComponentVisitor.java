/*
 * Callback interface that receives one AWT Component per visit call.
 */
package app.remoteconsole;

import java.awt.Component;

interface ComponentVisitor
{
    public abstract void visit(Component comp);
}
