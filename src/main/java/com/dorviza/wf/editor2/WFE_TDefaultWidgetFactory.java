package com.dorviza.wf.editor2;

import com.dorviza.wf.editor2.model.WFE_IEdge;
import com.dorviza.wf.editor2.model.WFE_INode;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.editor2.widget.WFE_TWFNodeWidget;

import java.lang.reflect.Constructor;

import org.netbeans.api.visual.widget.ConnectionWidget;
import org.netbeans.api.visual.widget.Widget;

/**
 * Makes the widgets of a scene. A node naming a widget class (getWidgetClassName) gets an
 * instance of that class, made with its constructor taking the scene; other nodes get a
 * WFE_TWFNodeWidget.
 */
public class WFE_TDefaultWidgetFactory
{
	public Widget createNodeWidget(WFE_TScene aScene, WFE_INode aNode)
	{
		if (aNode instanceof WFE_TWFNode)
		{
			String className = ((WFE_TWFNode) aNode).getWidgetClassName();
			if (className != null)
			{
				try
				{
					Class<?> widgetClass = Class.forName(className);
					for (Constructor<?> constructor : widgetClass.getConstructors())
					{
						Class<?>[] types = constructor.getParameterTypes();
						if (types.length == 1 && types[0].isAssignableFrom(aScene.getClass()))
							return (Widget) constructor.newInstance(aScene);
					}
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
			}
		}
		return new WFE_TWFNodeWidget(aScene);
	}

	public ConnectionWidget createEdgeWidget(WFE_TScene aScene, WFE_IEdge aEdge)
	{
		return new ConnectionWidget(aScene);
	}
}
