/*
 * Builds draggable handles from the handle annotations on the attributes of the selected
 * derivable, and anchors them on shape tree nodes after each derivation. selected() rebuilds the
 * handle set: it creates a handle for each qualifying row and indexes the handles by scope
 * signature in ruleToAttribute and by row in rowToHandle. derivationComplete() re-runs selected()
 * when the rules, the rule file or the style changed, then walks the shape tree through
 * createHandles to anchor each handle on its topmost matching node per branch, using tree keys to
 * filter or defer nodes when local edits exist. Mouse begin, drag, end and move are forwarded to
 * the shared MainHandleEffectUnit, while value flushes pass through currentFlushValues either to
 * local edits or to the base tool.
 */
package com.esri.handles;

import com.esri.cgac.AbstractRuleFileInfo;
import com.esri.handles.params.Params;
import com.esri.lang.cga.ast.Annotation;
import com.esri.lang.cga.ast.CGACommon;
import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.esri.prt.clients.ce.IAttributesRow;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IShapeTree.IShapeTreeNode;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.ceui.tools.ToolDispatcher;
import com.procedural.cga.CERuleFile;
import com.procedural.cga.CGAAttributeList;
import com.procedural.cga.CGAAttributeRow;
import com.procedural.cga.CGAUtilities;
import com.procedural.cga.UIDerivationContext;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.collections.IntList;
import org.corebounce.collections.MultiMapSet;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.trans.IC3DRelocatable;
import org.corebounce.lib3d2.ui.ILocalEdits;
import org.corebounce.math.Matrix4x4;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.HoverObjectControl;
import org.corebounce.ui.hid.ITool;
import org.corebounce.ui.hid.UIVector;
import org.corebounce.ui.preferences.PreferencesUtilities;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;

public class HandleTool extends STNTool implements IC3DRelocatable {
	/** Handles having the same scope signature. each rule gets a set of handles */
	private MultiMapSet<String, AHandleType> ruleToAttribute = new MultiMapSet<String, AHandleType>();
	
	/**
	 * Reads the set that derivationComplete clears at its start and refills at its end, so the
	 * answer reflects the latest derivation.
	 */
	public boolean isHandleBelowLocalEdit(final AHandleType h){
		return handlesBelowLocalEdit.contains(h);
	}
	
	@Override
	public boolean hasFilterSTN(){
		// The localEdits field is only assigned in derivationComplete from the current model, so
		// this stays false before the first derivation.
		if(localEdits != null)return true;//if the user made local edits...
		return false;
	}
	
	@Override
	public void flushValue(IDerivable shape, String attributeName, Object result, boolean allShapes, boolean merge) {
		// Only one flush per shape is in flight; a later flush for a shape already in
		// currentFlushValues is parked in sheduledFlushValues instead of being sent, all under the
		// lock on currentFlushValues.
		synchronized(currentFlushValues){
			final FlushParams fp = new FlushParams(attributeName, result, allShapes, merge);
			if(currentFlushValues.containsKey(shape)){
				sheduledFlushValues.put(shape, fp);
			}else{
				// With local edits the value is sent as a property change whose name carries the
				// merge flag, e.g. "height{merge:true}"; the allShapes flag is only kept in the
				// FlushParams on this path.
				if(hasFilterSTN() && getModel().getSelectionProvider().getLocalEdits() != null){
					final ILocalEdits localEdits = getModel().getSelectionProvider().getLocalEdits();
					if(localEdits != null){
						currentFlushValues.put(shape, fp);
						localEdits.propertyChange(new PropertyChangeEvent(this, attributeName + (merge?"{merge:true}":""),null,result));
					}
				}else{
					currentFlushValues.put(shape, fp);
					super.flushValue(shape, attributeName, result, allShapes, merge);
				}
			}
		}
	}

	/**
	 * Holds the arguments of one flushValue call while it is pending or scheduled.
	 */
	class FlushParams{
		String name;
		Object value;
		boolean forAllShapes;
		boolean merge;

		FlushParams(String name, Object value, boolean forAllShapes, boolean merge){
			this.name = name;
			this.value = value;
			this.forAllShapes = forAllShapes;
			this.merge = merge;
		}
	}

	/** Animation only data. Shared across all MultiAnnotations with the same name and STN/Multi-index */
	static private class AnimDataKey {
		CGAAttributeRow row;
		C3DContext ctx;
		int multIndex;
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((ctx == null) ? 0 : ctx.hashCode());
			result = prime * result + multIndex;
			result = prime * result + ((row == null) ? 0 : row.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			AnimDataKey other = (AnimDataKey) obj;
			if (ctx == null) {
				if (other.ctx != null)
					return false;
			} else if (!ctx.equals(other.ctx))
				return false;
			if (multIndex != other.multIndex)
				return false;
			if (row == null) {
				if (other.row != null)
					return false;
			} else if (!row.equals(other.row))
				return false;
			return true;
		}
		public AnimDataKey(CGAAttributeRow row, C3DContext ctx, int multIndex) {
			this.row = row;
			this.ctx = ctx;
			this.multIndex = multIndex;
		}
	}

	/**
	 * Cleared in activate, selected and derivationComplete, so animation state only lives between
	 * two derivations.
	 */
	private Map<AnimDataKey,Object> animData = new HashMap<AnimDataKey,Object>();

	/**
	 * Rebuilt by selected(); while it is empty, startDerive does not start a derivation.
	 */
	public List<AHandleType> handleFactories = new ArrayList<AHandleType>();

	protected Distance distance;

	private List<CERuleFile> withListeners = new ArrayList<CERuleFile>();

	/**
	 * Converted to world units at the bounding box centre in setupForFrame and stored in
	 * worldSpacePadding.
	 */
	public static final float HANDLE_SPACING_PIXELS = 30;

	public static final float ARM_GAP = 7.5f;

	/**
	 * Set by changed() and cleared by selected(), so a rule file change forces a rebuild on the
	 * next derivationComplete.
	 */
	boolean doSelected = true; 

	/**
	 * Compared by identity in derivationComplete to detect that the derivable now uses another
	 * rule file.
	 */
	private CERuleFile lastRuleFile = null;

	public MainHandleEffectUnit mainHandleUnit; 

	/**
	 * When set, selected() keeps only the rows whose toString equals that of this row.
	 */
	protected CGAAttributeRow toShow = null;

	public float worldSpacePadding;

	public Vector3Df globalViewVector = new Vector3Df(); 

	public Vector3Df globalBBCen;

	public Vector3Df cameraPos = new Vector3Df();

	public static boolean DBG_DO_STABILITY = true;
	public static boolean USE_OCCLUSION = false;

	ILocalEdits localEdits = null;
	
	/**
	 * Filled at the end of derivationComplete with the handles whose prefixed name local edits
	 * report as below the selection.
	 */
	Set<AHandleType> handlesBelowLocalEdit = new HashSet<>();

	@Override
	public void activate() {
		super.activate();
		distance = null;

		/* Highlights the handles whose attribute row is currently hovered */
		HoverObjectControl.instance.addHoverListener(labelHoverListener);
		((CEModel)td.getModel()).getOrigin().addRelocatable(this);
		mainHandleUnit = MainHandleEffectUnit.instance;
		mainHandleUnit.setHandleTool(this);
		clearAllAnimData();
		
	}

	protected class ARMouseTrackAdapter  extends MouseTrackAdapter {
		/**
		 * Returns the hovered object only when the hover carries no colour and the object is an
		 * attributes row; otherwise it returns null.
		 */
		public IAttributesRow<?> getAR(){
			Object o = HoverObjectControl.instance.currentHover;
			if(HoverObjectControl.instance.color == null && o instanceof IAttributesRow<?>){
				return (IAttributesRow<?>) o;
			}
			return null;
		}

		@Override
		public void mouseEnter(MouseEvent e) {
			final IAttributesRow<?> ar = getAR();
			if(ar != null && ar instanceof CGAAttributeRow){
				for(AHandleType ha: handleFactories){
					// Matches by prefixed name, so every handle built from the hovered row is
					// highlighted.
					if(ha.row.getNameWithPrefix().equals(((CGAAttributeRow) ar).getNameWithPrefix())){
						ha.overRideHover = true;
					}
				}
				HandleTool.redrawScene(getModel().getUI().getToolDispatcher());
			}
		}
		@Override
		public void mouseExit(MouseEvent e) {
			// Clears the flag on all handles regardless of which row was hovered.
			for(AHandleType ha: handleFactories){
				ha.overRideHover = false;
			}
			HandleTool.redrawScene(getModel().getUI().getToolDispatcher());
		}

	}
	public ARMouseTrackAdapter labelHoverListener = new ARMouseTrackAdapter();

	@Override
	public void deactivate() {
		if (hasDistance()) { 
			getDistance().dispose();
		}
		// Drops the rule file listeners registered by selected() so that changed() no longer fires
		// after deactivation.
		for (CERuleFile rf : withListeners) {
			if (rf != null) rf.removeChangeListener(this);
		}
		((CEModel)td.getModel()).getOrigin().removeRelocatable(this);
		HoverObjectControl.instance.removeHoverListener(labelHoverListener);

		super.deactivate();
	}

	@Override
	public void startDerive() {
		if (!handleFactories.isEmpty()) {
			super.startDerive();
		}
	}


	@Override 
	public void changed (CERuleFile source, boolean structureChanged, boolean filePropertiesChanged, boolean fileContentsChanged) {
		doSelected = true;
	}

	// NOTE: selected() is re-run on the next derivationComplete() after changed() marked the rules dirty
	@Override
	public void selected() {
		// Before activate() has set the effect unit there is nothing to rebuild into.
		if (mainHandleUnit == null) {
			return;
		}

		doSelected = false;
		clearAllAnimData();
		ruleToAttribute.clear();
		rowToHandle.clear();
		mainHandleUnit.removeAllHandles();
		handleFactories.clear();

		Set<CGAAttributeRow> processed = new HashSet<CGAAttributeRow>();

		// Listeners are removed and then only the current rule file is re-registered, so repeated
		// selections do not stack listeners.
		for (CERuleFile rf : withListeners) {
			if (rf != null) {
				rf.removeChangeListener(this);
			}
		}
		withListeners.clear();

		getDistance().setSelection(null);

		// With no derivation context the effect unit gets an empty row list and no handles exist.
		if (edc == null) {
			mainHandleUnit.setRows( Collections.<CGAAttributeRow> emptyList());
			return;
		}

		currentStyle = CGAUtilities.getBaseStyle(edc.getDerivable());

		withListeners.add(lastRuleFile = CERuleFile.getRuleFile(edc.getDerivable()));
		for (CERuleFile rf : withListeners) {
			if (rf != null) {
				rf.addChangeListener(this);
			}
		}

		IAttributeSourceProvider<?> provider = edc.getDerivable();
		String style = CGAUtilities.getBaseStyle(edc.getDerivable());

		if (provider != null) {
			for (int i=0; i<provider.getNumAttributeLists(); ++i) {
				if (provider.getAttributeList(i) instanceof CGAAttributeList<?>) {
					CGAAttributeList<?> emattrs = (CGAAttributeList<?>) provider.getAttributeList(i);
					Set<String> attrsForStyle = emattrs.getAttrsForStyle(style);
					for (CGAAttributeRow r : emattrs.getFromModel()) {
						if (toShow != null && !r.toString().equals(toShow.toString())) continue; //only toShow
						// Skips rows whose style plus STYLE_SEP plus name is not in the attribute
						// set for the base style; a null set disables this filter.
						if (r.getAttribute() != null && attrsForStyle != null && !attrsForStyle.contains(r.getAttribute().getStyle() + CGACommon.STYLE_SEP + r.getName())) continue;
						AbstractRuleFileInfo.CGAEntry attr = r.getAttribute();
						// A row reachable through several attribute lists is handled only once.
						if (processed.contains(r) || attr==null) continue;
						processed.add(r);
						List<Params> allParams = new ArrayList<Params>();

						try {
							Annotation ha;
							if ((ha = attr.getAnnotation(Annotation.Enum.HANDLE.label)) != null) {
								allParams.add(Params.createNew(ha, r.getName()));
							}


							if (!allParams.isEmpty()) {
								// The annotation order is passed to each factory built for this
								// row.
								final double order = Annotation.getOrder(attr);
								String pre = "";
								// The prefix is the text between the last '/' and the last '.',
								// e.g. "rules/foo.height" gives "foo.", so the key becomes "foo."
								// plus the annotation's shape.
								if (r.getNameWithPrefix().contains(".")) {
									pre = r.getNameWithPrefix().substring(r.getNameWithPrefix().lastIndexOf('/') + 1, r.getNameWithPrefix().lastIndexOf('.')) + ".";
								}

								for (Params p : allParams) {
									AHandleType h = p.createFactory(this, r, edc, order);
									ruleToAttribute.put(pre + p.shape, h);
									rowToHandle.put(r, h);
									handleFactories.add(h);
								}

							}

						} catch (Throwable e) {
							// Any failure while parsing the annotation or building the factory is
							// logged, and only this row is skipped.
							Activator.getDefault().log.severeNoDialog("Handle annotation error in attribute '" + r.getNameWithPrefix() + "'", null);
						}
					}
				}
			}
		}
		if (rowToHandle.isEmpty()) { //no handle annotations found: drop the context
			edc = null;
		}
		getDistance().setSelection(edc); 
	}

	/**
	 * Reruns completion handling for the current context; derivationComplete notes that it may
	 * therefore run twice for one derivation.
	 */
	public void runDerivationComplete(){
		if (edc != null) {
			derivationComplete((UIDerivationContext) edc);
		}
	}

	/** CAUTION!: This method may get called twice for one derivation from two different calls 
	 * @see #runDerivationComplete 
	 */
	@Override
	public void derivationComplete(UIDerivationContext context) {
		handlesBelowLocalEdit.clear();
		clearAllAnimData();

		String style = CGAUtilities.getBaseStyle(this.edc.getDerivable());
		// Rebuilds the handles when changed() marked them dirty, when the rule file differs by
		// identity, or when the base style no longer matches.
		if (doSelected || lastRuleFile != CERuleFile.getRuleFile(this.edc.getDerivable()) || !style.equals(currentStyle)) selected();
		if (ruleToAttribute.isEmpty()) return;

		// Anchor scopes from the previous derivation are dropped before the tree is walked again.
		for(AHandleType h: handleFactories)h.scopes.clear();

		if (context.getShapeTreeRoot() == null) return;

		setRows();

		// Collects the scope extent of every node a handle gets anchored on.
		Map<IShapeTreeNode, Distance.ScopeExtent> ext = new HashMap<IShapeTreeNode, Distance.ScopeExtent>(); //scope extents 

		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		if(model != null)localEdits = model.getSelectionProvider().getLocalEdits();
		
		HashMap<AHandleType, HashSet<IShapeTreeNode>> toAddStnLat = new HashMap<AHandleType, HashSet<IShapeTreeNode>>();
		Set<AHandleType> justAdd = new HashSet<>();
		
		// The root key is "0;", and each level appends a child index plus ";".
		createHandles(context.getShapeTreeRoot(), context, ext, new HashSet<AHandleType>(), justAdd, toAddStnLat, localEdits, "0;");
		// justAdd ends up holding every handle anchored anywhere in the tree, so only handles
		// never anchored remain as latent candidates.
		justAdd.forEach(a -> toAddStnLat.remove(a));
		for(AHandleType ah: toAddStnLat.keySet()){//for all handles that were not added yet chose just the best STN
			HashSet<IShapeTreeNode> lats = toAddStnLat.get(ah);
			IShapeTreeNode b = null;
			int bestDist = Integer.MAX_VALUE;
			// Handles without edit locations keep b null and stay unanchored.
			if(localEdits.hasEditLocations(ah.row.getNameWithStyle())){
				//pick the candidate closest to the first selected leaf
				final Set<String> selectedLeaves = localEdits.getSelectedLeafes();
				// Without a selected leaf there is no reference point, so the handle stays
				// unanchored.
				if(selectedLeaves.size() == 0)continue;
				final IntList curLeaf = tk2Intlist(selectedLeaves.iterator().next());

				for(IShapeTreeNode iShapeTreeNode : lats) {
					final int curDist = calcTreekeyDistance(curLeaf, iShapeTreeNode.getTreeKeyInt());
					// Strict less-than keeps the first candidate on ties, and which one comes
					// first depends on the hash set's iteration order.
					if(curDist < bestDist){
						b = iShapeTreeNode;
						bestDist = curDist;
					}
				}
			}
			if(b != null)addStnToHandleAnnotation(b, context, ah, ext);
		}

		if(localEdits != null){
			for(Set<AHandleType> ha : ruleToAttribute.map.values()){
				for(AHandleType h : ha){
					if(localEdits.isBelowSelection(h.row.getNameWithStyle()))handlesBelowLocalEdit.add(h);
				}
			}
		}
	}

	private static IntList tk2Intlist(String string) {
		// String.split drops trailing empty strings, so "0;1;2;" gives [0, 1, 2]; a part that is
		// not a number becomes -1.
		String[] keys = string.split(";");
		IntList intKeys = new IntList(keys.length);
		for(int i = 0; i< keys.length; i++){
			try{
				intKeys.add (Integer.parseInt(keys[i]));
			}catch(NumberFormatException e){
				intKeys.add (-1);
		}
		}
		return intKeys;
	}

	/**
	 * @param a first treekey
	 * @param b second treekey
	 * @return distance between a and b
	 */
	private static int calcTreekeyDistance(IntList a, IntList b) {
		int i = 0;
		// Example: a = [0,1,2] and b = [0,1,3,4] share two levels, so the distance is (3-2) +
		// (4-2) = 3 steps through their common ancestor.
		for (; (a.size() > i) && (b.size() > i); i++){
			if (a.get(i) != b.get(i)) break;//find the level where common branching starts
		}
		return a.size() -i + b.size() -i;
	}

	void setRows() {
		// Rows are sorted by their natural order before being handed to the effect unit.
		List<CGAAttributeRow> keys = new ArrayList<CGAAttributeRow>(rowToHandle.map.keySet());
		Collections.sort(keys);
		mainHandleUnit.setRows(keys);
	}

	void addStnToHandleAnnotation(IShapeTreeNode stn, DerivationContext edc, AHandleType ha, Map<IShapeTreeNode, Distance.ScopeExtent> ext){
		Vector3Df scopeScale = new Vector3Df();
		// getScopeForSTN fills scopeScale; when it returns null the node gets no anchor and no
		// extent.
		Matrix4x4 scope = HandleUtils.getScopeForSTN(stn, scopeScale);
		if(scope != null){
			ha.updateValueFromAttr();
			ha.addAnchorScope(edc.getDerivable(), scope, scopeScale, stn);
			Distance.toScope(scope, scopeScale, Distance.tmpVertPoints, Distance.vertPoints);
			ext.put(stn, new Distance.ScopeExtent(scope, scopeScale));
		}
	}

	/**
	 * Iterates over the children (leafes), get all shapeTreeNodes, look for possible handles and add them!
	 */
	protected void createHandles(IShapeTreeNode stn, DerivationContext edc, Map<IShapeTreeNode, Distance.ScopeExtent> ext, Set<AHandleType> computedUp, Set<AHandleType> computedDown, HashMap<AHandleType, HashSet<IShapeTreeNode>> toAddStnLat, ILocalEdits localEdits, String treeKey) {
		if (stn == null) return;
		Set<AHandleType> computNow = new HashSet<AHandleType>();
		Set<AHandleType> possibleLatents = new HashSet<AHandleType>();
		// Nodes without a scope signature anchor nothing themselves, but their children are still
		// visited.
		String scopeSig = HandleUtils.scopeSigFor(stn);
		if(scopeSig != null){
			Set<AHandleType> handles = ruleToAttribute.get(scopeSig);
			for(AHandleType ha: handles){
				// A handle already anchored on an ancestor in this branch is not anchored again
				// lower down.
				if(computedUp.contains(ha))continue;
				if(localEdits != null){//with local edits
					//filter by local edits
					String handlename = ha.row.getNameWithStyle();
					// With local edits, only handles that have edit locations are anchored during
					// the walk.
					if(!localEdits.hasEditLocations(handlename))continue;
					boolean hasLocalEditsThisSTN = false, hasLocalEditsSubTree = false,
					hasLocalEditsAbove = false;
					if(!localEdits.isGlobal(handlename))
						for(String ed : localEdits.getSelectedLeafes()){
							// This node lies inside a selected leaf's subtree, so the handle is
							// anchored here; a selected leaf lying below this node instead makes
							// the handle a latent candidate, and the loop stops at the first match
							// of either kind.
							if( treeKey.startsWith(ed)) {
								hasLocalEditsThisSTN = true;
								break;
							}
							if( ed.startsWith(treeKey)) {
								hasLocalEditsSubTree = true;
								break;
							}
						}
					else hasLocalEditsAbove = true;
					
					if(!hasLocalEditsAbove && !hasLocalEditsThisSTN){
						if(hasLocalEditsSubTree){
							possibleLatents.add(ha);
							continue;//added here after the children if none of them took it
						}else{
							// A node that is neither at nor above a selected leaf becomes a
							// fallback candidate that derivationComplete may pick by tree key
							// distance.
							HashSet<IShapeTreeNode> lat = toAddStnLat.get(ha);
							if(lat == null){
								lat = new HashSet<>();
								toAddStnLat.put(ha, lat);
							}
							lat.add(stn);
							continue;
						}
					}
					
				}
				computNow.add(ha);
				addStnToHandleAnnotation(stn, edc, ha, ext);
			}
		}
		// Handles anchored here are hidden from the whole subtree and removed again at the end, so
		// siblings and other branches can still anchor them.
		computedUp.addAll(computNow);//all above stuff
		// Union of everything the children's subtrees anchored, used to decide whether a latent
		// handle is still needed here.
		Set<AHandleType> computedBelow = new HashSet<AHandleType>();
		int treeKP = 0;
		for (IShapeTreeNode c : stn.getChildren()) {
			// computedDown is shared with the recursive call and cleared for every child, so each
			// child's result is gathered in computedBelow, which the latent check below reads.
			computedDown.clear();
			// Each child key appends its index plus ";" to the parent key, starting from "0;". The
			// trailing separator keeps the startsWith tests above from matching a sibling, so
			// "0;10;" does not start with "0;1;".
			createHandles(c, edc, ext, computedUp, computedDown, toAddStnLat, localEdits, treeKey + treeKP +";");
			computedBelow.addAll(computedDown);
			treeKP ++;
		}
		for(AHandleType pl : possibleLatents){//latents not taken by any child
			if(!computedBelow.contains(pl)){
				addStnToHandleAnnotation(stn, edc, pl, ext);
				// Reported upward so the parent's latent check sees that this subtree took the
				// handle.
				computedDown.add(pl);
			}
		}
		// On return computedDown holds every handle anchored at this node or below it, which is
		// what the caller merges into its own computedBelow.
		computedDown.addAll(computNow);
		computedDown.addAll(computedBelow);
		computedUp.removeAll(computNow);
	}
	/**
	 * Collects the shapeTreeNodes carrying handles that are not already computed above them.
	 */
	protected void findRequiredSTNs(IShapeTreeNode stn, DerivationContext edc, Set<AHandleType> computedUp, Set<IShapeTreeNode> relevantSTNs) {
		// Uses the same top-down rule as createHandles, without local edits: a node is collected
		// when it carries a handle that no ancestor already carries.
		if (stn == null) return;

		Set<AHandleType> computNow = new HashSet<AHandleType>();
		String scopeSig = HandleUtils.scopeSigFor(stn);
		if(scopeSig != null){
			Set<AHandleType> handles = ruleToAttribute.get(scopeSig);
			computNow.addAll(handles);
			for(AHandleType ha: handles){
				if(computedUp.contains(ha)){
					continue;
				}
				relevantSTNs.add(stn);
			}
		}

		// Only the handles that are new at this level are hidden from the subtree and restored
		// afterwards, so sibling branches still see them.
		computNow.removeAll(computedUp);
		computedUp.addAll(computNow);
		for (IShapeTreeNode c : stn.getChildren()) {
			findRequiredSTNs(c, edc, computedUp, relevantSTNs);
		}
		computedUp.removeAll(computNow);
	}




	public void toggleLock(AHandleType h) {
	}

	@Override
	public void relocate(double abs_x, double abs_y, double abs_z) {
		// The coordinates are ignored; the old selection is simply re-applied so that the handles
		// follow the moved origin.
		selectionChanged(oldSelection);
	}

	public boolean hasDistance() {
		if (distance != null) return true;
		return false;
	}

	@Override
	public Distance getDistance() {
		if (distance == null) {
			distance = Distance.create(this);
		}
		return distance;
	}

	public void setDistance(Distance d) {
		// The replaced instance is disposed before the new one is stored.
		if (distance != null) distance.dispose();
		distance = d;
	}

	public boolean getUseHandles() {
		return false;
	}

	public void disposed(Collection<DerivationContext> contexts) {
	}

	public void setReports(Set<DerivationContext> reports) {
	}

	@Override
	public Object getAnimDataFor(AHandleType handle, C3DContext ctx, int multiIndex) {
		// The key holds the handle's row, so handles sharing a row, context and multi-index share
		// the same data.
		return animData.get(new AnimDataKey(handle.row, ctx, multiIndex));
	}

	@Override
	public void setAnimDataFor(AHandleType handle, C3DContext ctx, int multiIndex, Object data) {
		animData.put(new AnimDataKey(handle.row, ctx, multiIndex), data);
	}

	@Override
	public void clearAllAnimData() {
		animData.clear();
	}

	@Override
	public boolean canDrag() {
		return mainHandleUnit.canDrag();
	}

	public boolean begin(UIVector start) {
		// Without a derivation context no drag can start.
		if (edc == null) return false;
		return mainHandleUnit.begin(c3dctx, td, start);
	}

	public void drag(UIVector dv) {
		mainHandleUnit.drag(c3dctx, td, dv);
	}

	public void end(UIVector dv) {
		mainHandleUnit.end(c3dctx, td, dv);
	}

	public boolean isHandleDragging(){
		return mainHandleUnit.isDragging;
	}

	@Override
	public boolean move(UIVector mp_uiv) {
		// The hover update is forwarded with Float.MAX_VALUE as its last argument before the base
		// tool handles the move.
		mainHandleUnit.move(c3dctx, td, mp_uiv, Float.MAX_VALUE);
		return super.move(mp_uiv);
	}

	//setup state for a frame 
	public void setupForFrame(C3DContext ctx) {
		C3DBoundingBox bb = ((UIDerivationContext)edc).getBoundingBox();
		// When there is no bounding box, the frame fields keep their values from the previous
		// frame.
		if(bb == null)return;//we have nothing to draw now

		globalBBCen = bb.getCenter();
		// Maps the 30-pixel handle spacing to world units at the bounding box centre.
		worldSpacePadding = ctx.mapViewportToRenderScale(globalBBCen , HANDLE_SPACING_PIXELS);

		// Casts a view ray through the projected centre, filling cameraPos and globalViewVector
		// for this frame.
		ctx.getViewRay(ctx.mapToViewport(globalBBCen).getScreenPos(), cameraPos , globalViewVector);
	}

	public boolean forceTransparency() {
		return getModel().getUI().getToolDispatcher().getOptions().isAlternative2();
	}

	private ITool.PersistenceState persistence = ITool.PersistenceState.UNKNOWN;

	public void setPersistence(ITool.PersistenceState persistent) {
		persistence = persistent;

		// An UNKNOWN state is only stored; a known state adds or removes this tool in the
		// dispatcher by its id.
		if (persistence != ITool.PersistenceState.UNKNOWN) {
			final ToolDispatcher tools = ToolDispatcher.getToolDispatcher();
			if (tools != null) {
				tools.addOrRemoveToolById(getId(), isPersistent());
			}
		}
	}

	public boolean isPersistent( ) {
		// Resolved lazily from the model preference "useHandles", which defaults to true; with no
		// current model the state stays UNKNOWN and the method returns false.
		if (persistence == ITool.PersistenceState.UNKNOWN) {
			final CEModel model = CEModelProvider.getDefault().getCurrentModel();
			if (model != null) {
				final boolean useHandles = PreferencesUtilities.getBoolean(model.getStore("_MODEL_"), "useHandles", true);
				persistence = useHandles ? ITool.PersistenceState.PERSISTENT : ITool.PersistenceState.NOT_PERSISTENT;
			}
		}
		if (persistence == ITool.PersistenceState.PERSISTENT) return true;
		return false;
	}

	static public class InvalidParamsException extends Exception  {
		private static final long serialVersionUID = -7966151849145211383L;
	}

}
