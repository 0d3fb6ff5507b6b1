// Stand-in for the host's CGA layer: a shape with one rule (the derivable), its attribute rows and derivation.
package com.procedural.cga;

import com.esri.cgac.AbstractRuleFileInfo.CGAEntry;
import com.esri.prt.clients.ce.IDerivable;
import com.procedural.cemodel.CEModel;

import org.corebounce.lib3d2.C3DBoundingBox;

public class CESingleDerivableSource implements IDerivable, IDerivable.Source {
	public Object container;
	public final CERuleFile ruleFile;
	public String style = "Default";
	public C3DBoundingBox boundingBox;
	public final CGAAttributeList<IDerivable> attributes = new CGAAttributeList<>();
	final UIDerivationContext dc = new UIDerivationContext(this);

	/** One row per attribute of the rule file, reading the model's attribute map. */
	public CESingleDerivableSource(CEModel model, Object container, CERuleFile ruleFile) {
		this.container = container;
		this.ruleFile = ruleFile;
		for (CGAEntry e : ruleFile.entries) attributes.add(new CGAAttributeRow(e, model.getAttributeMap()));
	}

	public UIDerivationContext getDerivationContext() { return dc; }
	public Object getRuleBase() { return ruleFile; }
	public C3DBoundingBox getBoundingBox() { return boundingBox; }
	public Source getDerivableSource() { return this; }
	public Object getContainer() { return container; }
	public int getNumAttributeLists() { return 1; }
	public Object getAttributeList(int i) { return attributes; }
}
