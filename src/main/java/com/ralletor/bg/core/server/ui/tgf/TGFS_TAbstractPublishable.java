package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;

import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Manages public parameters. i.e. a publishable component is a convenience wrapper around public parameters model. In
 * addition, we manage here mouse listener for the component
 *
 */
public abstract class TGFS_TAbstractPublishable implements TGFS_IPublishable {

    /**
     * the component a task launch option is associated with
     */
    private final JComponent iComponent;

    /**
     * keeps track if public parameters management for this component is allowed
     * if not allowed, sharing is disabled
     * if allowed, sharing is enabled based on the public parameters model presence.
     * depending if model is present and whether it has a parameter with the same option name
     * we put ourselves into the model or take ourselves out. if sharing is enabled, we add a mouse listener to the
     * component as well
     */
    private boolean iAllowPublicParameterSupport = true;

    /**
     * shall a mouse listener be automatically added to the component.
     */
    private boolean iAddPublicParameterMouseListener = true;

    private String iDisplayName = null;

    private TGFS_TPublicParameterMouseListener iMouseListener = null;

    private TGFS_TAbstractPublishableEditor iEditor = null;
    private TGFS_TAbstractPublishableEditor iRenderer = null;

    private AT_ITypeInfo iTypeInfo;

    public TGFS_TAbstractPublishable(final JComponent aComponent) {
        this(aComponent, true);
    }

    public TGFS_TAbstractPublishable(final JComponent aComponent, final boolean aActivate) {
        this(aComponent, aActivate, true);
    }

    public TGFS_TAbstractPublishable(final JComponent aComponent, final boolean aActivate,
                                     final boolean aAddPublicParameterMouseListener) {
        super();
        iAddPublicParameterMouseListener = aAddPublicParameterMouseListener;
        iComponent = aComponent;
        if (iComponent != null) {
			// Stores this wrapper on the component so code that holds only the component can find
			// its publishable under the "Publishable" key.
			iComponent.putClientProperty("Publishable", this);
		}
        // activate() calls the abstract getPublicParametersModel() and getOptionName() here,
        // before any subclass constructor body has run, so subclass fields they read still have
        // their default values at this point.
        if (aActivate) {
			activate();
		}
    }

    public JComponent getComponent() {
        return iComponent;
    }

    public void activate() {
        if (getAllowPublicParameterSupport()) {
            register();
            addMouseListener();
        }
    }

    public void deactivate() {
        deactivate(true);
    }

    public void deactivate(final boolean aRemoveFromPPModel) {
        if (aRemoveFromPPModel) {
            final TGFS_TPublicParametersModel model = getPublicParametersModel();
            if ((model != null)
                    && (model.getPublicParameter(getOptionName()) != null)) {
                // Only touches the model if it actually holds a parameter under this option name.
                model.setPublicParameter(getOptionName(), null);
            }
        }
        unregister();
        removeMouseListener();
        // Cached editor and renderer are dropped so the next
        // getPublicParamEditor/getPublicParamRenderer builds fresh ones via
        // getPublishableEditor().
        iRenderer = null;
        iEditor = null;
    }

    @Override
    public int hashCode() {
        // Hash and equality both use the model's unique parameter name when a model exists,
        // otherwise the plain option name, so two equal publishables always hash alike. The value
        // follows the current model and name, so it can change while the object sits in a
        // hash-based collection.
        String parameterName = getOptionName();
        if (getPublicParametersModel() != null) {
            parameterName =
                    getPublicParametersModel().getUniqueParameterName(
                            getOptionName());
        }
        return parameterName == null ? 0 : parameterName.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
			return true;
		}
        if (obj == null) {
			return false;
		}
        // Only publishables of exactly the same class can be equal, even with the same parameter
        // name.
        if (getClass() != obj.getClass()) {
			return false;
		}
        final TGFS_TAbstractPublishable other = (TGFS_TAbstractPublishable) obj;
        String parameterName = getOptionName();
        if (getPublicParametersModel() != null) {
            parameterName =
                    getPublicParametersModel().getUniqueParameterName(
                            getOptionName());
        }
        String otherParamterName = other.getOptionName();
        if (other.getPublicParametersModel() != null) {
            otherParamterName =
                    other.getPublicParametersModel().getUniqueParameterName(
                            other.getOptionName());
        }
        if (parameterName == null) {
            if (otherParamterName != null) {
				return false;
			}
        } else if (!parameterName.equals(otherParamterName)) {
			return false;
		}
        return true;
    }

    private void register() {
        final TGFS_TPublicParametersModel model = getPublicParametersModel();
        // Re-checks the allow flag because register() is reached only through activate().
        // Unregistering, by contrast, happens regardless of the flag.
        if (getAllowPublicParameterSupport() && (model != null)) {
            model.registerPublishable(this);
        }
    }

    private void unregister() {
        final TGFS_TPublicParametersModel model = getPublicParametersModel();
        if (model != null) {
            model.unregisterPublishable(this);
        }
    }

    private void addMouseListener() {
        if ((iComponent != null) && (getPublicParametersModel() != null)) {
            // The listener is created once and reused, so removeMouseListener() detaches the same
            // instance that was attached.
            if (iMouseListener == null) {
                iMouseListener = new TGFS_TPublicParameterMouseListener(this);
            }
            // This flag only controls attaching to the component itself; the subclass hook below
            // is called either way.
            if (iAddPublicParameterMouseListener) {
                iComponent.addMouseListener(iMouseListener);
            }
            addPublicParameterMouseListener(iMouseListener);
        }
    }

    /**
     * Extension point for concrete subclasses: register mouselistener somewhere else than on the component, e.g. on its
     * parent
     */
    protected void addPublicParameterMouseListener(
            @SuppressWarnings("unused") final MouseListener aListener) {
    }

    /**
     * Extension point for concrete subclasses: unregister mouselistener from parent correspondantly
     */
    protected void removePublicParameterMouseListener(
            @SuppressWarnings("unused") final MouseListener aListener) {
    }

    private void removeMouseListener() {
        if ((iComponent != null)
                && (getPublicParametersModel() != null)
                && (iMouseListener != null)) {
            iComponent.removeMouseListener(iMouseListener);
            removePublicParameterMouseListener(iMouseListener);
        }
    }

    @Override
    public AT_TPublicParameter createPublicParameter() {
        AT_TPublicParameter publicParameter = null;
        final TGFS_TPublicParametersModel model = getPublicParametersModel();
        if (model != null) {
        	// Display name falls back to the option name when none was set.
        	publicParameter = model.createPublicParameter(
        			getOptionName(), (getDisplayName() != null ? getDisplayName() : getOptionName()));
            // The parameter always carries exactly one type info, the implicit default if the
            // subclass supplies none.
            final Vector<AT_ITypeInfo> typeInfos = new Vector<AT_ITypeInfo>(1);
            typeInfos.add(getTypeInfo());
            publicParameter.setTypeInfos(typeInfos);
        }
        // Null when there is no public parameters model.
        return publicParameter;
    }

    @Override
    public boolean getAllowPublicParameterSupport() {
        return iAllowPublicParameterSupport;
    }

    @Override
    public void setAllowPublicParameterSupport(
            final boolean aAllowPublicParameterSupport) {
        // Acts only on a real change. The field is assigned before activate() because activate()
        // reads it through getAllowPublicParameterSupport().
        if (iAllowPublicParameterSupport != aAllowPublicParameterSupport) {
            iAllowPublicParameterSupport = aAllowPublicParameterSupport;
            if (aAllowPublicParameterSupport) {
                activate();
            } else {
                deactivate(true);
            }
        }
    }

    @Override
    public String getDisplayName() {
        return iDisplayName;
    }

    @Override
    public void setDisplayName(final String aDisplayName) {
        iDisplayName = aDisplayName;
    }

    @Override
    public final TableCellEditor getPublicParamEditor() {
    	if (iEditor == null) {
    		iEditor = getPublishableEditor();
    	}
        return iEditor;
    }

    @Override
    public final TableCellRenderer getPublicParamRenderer() {
    	if (iRenderer == null) {
    		// A separate call from the editor's, so the editor and renderer are distinct objects
    		// whenever getPublishableEditor() returns a new one per call.
    		iRenderer = getPublishableEditor();
    	}
		return iRenderer;
    }

    @Override
    public abstract String getOptionName();

    @Override
    public abstract TGFS_TPublicParametersModel getPublicParametersModel();

    /**
     * Returns the cell editor for editing the component
     */
    protected abstract TGFS_TAbstractPublishableEditor getPublishableEditor();

    /**
     * Creates a type information describing the components model.
     */
    protected abstract AT_ITypeInfo createTypeInfo();

    /**
     * Resets the type information for this publishable.
     */
    protected void resetTypeInfo() {
        // The next getTypeInfo() call asks createTypeInfo() again.
        iTypeInfo = null;
    }

    /**
     * Returns the type information describing the components model.
     * The type is either explicitely implemented (createTypeInfo) or implicitely defaulted
     * to an implicit AT_TSimpleType. Clients that rely on a defined type need to check for an implict type.
     */
    @Override
	public AT_ITypeInfo getTypeInfo() {
        if (iTypeInfo == null) {
            AT_ITypeInfo typeInfo = createTypeInfo();
            if (typeInfo == null) {
				// The implicit fallback is cached as well, so createTypeInfo() is not retried
				// until resetTypeInfo().
				typeInfo = new AT_TSimpleType(AT_TSimpleType.Type.Implicit);
			}
            iTypeInfo = typeInfo;
        }
        return iTypeInfo;
    }

}
