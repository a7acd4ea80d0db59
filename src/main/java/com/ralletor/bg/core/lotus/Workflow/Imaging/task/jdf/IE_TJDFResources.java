/*
 * Wraps a JDF document's root node and resource pool so callers can add resources, link them to
 * the root with a usage, process usage or combined process index, and look them up by name and
 * index. The constructor creates the link pool and resource pool when absent, so later methods use
 * iResourcePool directly. Each linkResource overload reuses an existing link to the resource
 * rather than adding a second one.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.task.jdf;

import org.cip4.jdflib.core.JDFDoc;
import org.cip4.jdflib.core.JDFResourceLink;
import org.cip4.jdflib.core.KElement;
import org.cip4.jdflib.node.JDFNode;
import org.cip4.jdflib.pool.JDFResourcePool;
import org.cip4.jdflib.resource.JDFResource;

public class IE_TJDFResources {
    private JDFDoc iJDFDoc;
    private JDFNode iRootNode;
    private JDFResourcePool iResourcePool;

    public IE_TJDFResources(JDFDoc _JDFDoc) {
        iJDFDoc = _JDFDoc;
        iRootNode = iJDFDoc.getJDFRoot();
        // Called only to make sure the link pool exists; its result is not kept.
        iRootNode.getCreateResourceLinkPool();
        iResourcePool = iRootNode.getCreateResourcePool();
    }

    public void addNamespace(String aPrefix, String aUri) {
        iResourcePool.addNameSpace(aPrefix, aUri);
    }

    public void appendResource(JDFResource aResource, boolean aIsMainResource) {
        iResourcePool.appendResource(aResource);
        // A main resource is linked as Input, any other as Output.
        iRootNode.linkResource(aResource, aIsMainResource ? JDFResourceLink.EnumUsage.Input : JDFResourceLink.EnumUsage.Output, null);
    }

    public JDFResource appendParameterResource(String aParamResTagName, boolean ResStatus) {
        JDFResource resParam = iResourcePool.appendResource(aParamResTagName, JDFResource.EnumResourceClass.Parameter, "");
        if (ResStatus) {
            // Marks the new parameter resource Available only when ResStatus is true; otherwise
            // its status is left as appended.
            resParam.setResStatus(JDFResource.EnumResStatus.Available, true);
        }
        return resParam;
    }

    public void linkResource(JDFResource aResource, JDFResourceLink.EnumUsage aLinkUsage) {
        // When a link already exists, nothing changes, not even its usage.
        JDFResourceLink link = iRootNode.getLink(aResource, null);
        if (link == null) {
            iRootNode.linkResource(aResource, aLinkUsage, null);
        }
    }

    public void linkResource(JDFResource aResource, JDFResourceLink.EnumUsage aLinkUsage, JDFNode.EnumProcessUsage aProcessUsage) {
        JDFResourceLink link = iRootNode.getLink(aResource, null);
        if (link == null) {
            link = iRootNode.linkResource(aResource, aLinkUsage, null);
        }
        // The process usage is applied to an existing link too, so it can overwrite an earlier
        // value.
        if (aProcessUsage != null) {
            link.setProcessUsage(aProcessUsage);
        }
    }

    public void linkResource(JDFResource aResource, JDFResourceLink.EnumUsage aLinkUsage, String aProcessUsage) {
        JDFResourceLink link = iRootNode.getLink(aResource, null);
        if (link == null) {
            link = iRootNode.linkResource(aResource, aLinkUsage, null);
        }
        if (aProcessUsage != null) {
            link.setProcessUsage(aProcessUsage);
        }
    }

    public void linkResource(JDFResource aResource, JDFResourceLink.EnumUsage aLinkUsage, int aIdx) {
        JDFResourceLink link = iRootNode.getLink(aResource, null);
        if (link ==  null) {
            link = iRootNode.linkResource(aResource, aLinkUsage, null);
        }
        // A negative index, e.g. -1, links the resource without setting a combined process index.
        if (aIdx >=  0) {
            link.setCombinedProcessIndex(aIdx);
        }
    }

    public KElement appendElement(String aElementName) {
        return iResourcePool.appendElement(aElementName);
    }

    public JDFResource getResource(String aResourceName, int aIdx) {
        JDFResource resource = null;
        if (iResourcePool != null) {
            // Looks the resource up by name and index with an empty namespace, returning null when
            // there is no pool or no match.
            resource = iResourcePool.getResource(aResourceName, aIdx, "");
        }
        return resource;
    }

    public JDFResourceLink.EnumUsage getResourceUsage(JDFResource aResource) {
        // Expects the resource to be linked to the root node.
        return iRootNode.getLink(aResource, null).getUsage();
    }

    public String getProcessUsage(JDFResource aResource) {
        String processUsage = null;
        // Null when the resource has no link or the link has no process usage.
        JDFResourceLink link = iRootNode.getLink(aResource, null);
        if (link != null) {
            processUsage = link.getProcessUsage();
        }
        return processUsage;
    }

    public void deleteResource(JDFResource aResource) {
        // Removes the root node's link to the resource; the resource element itself stays in the
        // pool.
        iRootNode.getLink(aResource, null).deleteNode();
    }
}
