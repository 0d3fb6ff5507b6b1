/*
 * Base for editing tools that show handles for the shape currently selected in the active model.
 * Selection events are resolved to one derivation context (edc). When it changes, the selection
 * provider's shape-tree objects are reset to it, so derivation starts. Finished derivations then
 * reach the subclass through derivationComplete(UIDerivationContext), and value writes that were
 * queued per derivable are flushed. flushValue writes a rule attribute into the model's attribute
 * map for one or all selected shapes that share edc's rule base, and records the change as an
 * operation.
 */
package com.esri.handles;

import com.esri.handles.params.MultiMapMap;
import com.esri.lang.cga.ast.CGACommon;
import com.esri.prt.clients.ce.CGAListenerRegistry;
import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.ICGAListener;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IShapeTree;
import com.procedural.cemodel.AttributeOperations;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.cemodel.CEModelUtilities;
import com.procedural.cemodel.CEObjectAttributeMap;
import com.procedural.cemodel.CESelectionProvider;
import com.procedural.cemodel.ICEActiveCEModelChangeListener;
import com.procedural.cga.CERuleFile;
import com.procedural.cga.CESingleDerivableSource;
import com.procedural.cga.CGAAttributeRow;
import com.procedural.cga.CGAUtilities;
import com.procedural.cga.ICERuleFileChangedListener;
import com.procedural.cga.UIDerivationContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.collections.MultiMapSet;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.ui.tools.AbstractTool;
import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager;
import org.corebounce.ui.IEditObjectsChangedListener;
import org.corebounce.ui.SelectionUtilities;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;

public abstract class STNTool extends AbstractTool<CEModel> implements ICEActiveCEModelChangeListener, ICGAListener, ICERuleFileChangedListener,
    ISelectionChangedListener
{
  /**
   * The context whose handles are shown; null when the selection resolves to nothing derivable.
   */
  protected DerivationContext                          edc                   = null;
  protected String                                     currentStyle;

  public MultiMapMap<Object, C3DContext, Vector3Df>    lastPos               = new           MultiMapMap<>();

  public MultiMapSet<CGAAttributeRow, AHandleType>     rowToHandle           = new           MultiMapSet<>();

  private CEModel                                      model;
  /**
   * Pending values keyed by derivable. Both maps are guarded by the lock on currentFlushValues in
   * flushValues and cleared together by startUnderive.
   */
  protected HashMap<IDerivable, HandleTool.FlushParams> currentFlushValues    = new HashMap<>();
  protected HashMap<IDerivable, HandleTool.FlushParams> sheduledFlushValues   = new HashMap<>();

  /**
   * Last selection seen by selectionChanged; flushValue uses it as the target set when
   * forAllShapes is set.
   */
  ISelection                                           oldSelection;


  /**
   * Set by prepareFlushLocalEdits and consumed by the next flushValue, which then writes under the
   * local-edits key and resets it to null.
   */
  private IShapeTree.IShapeTreeNode  treeKeyNode;

  /**
   * Static, so freezing affects every tool at once: while it is set, selectionChanged ignores
   * selections.
   */
  static private boolean   freezeHandles         = false;

  private static String    LE_STYLE_PREFIX       = "/shapeTree/localEdits/Default" + CGACommon.STYLE_SEP;

  public abstract void selected();

  public abstract void derivationComplete(UIDerivationContext context);

  public abstract Distance getDistance();

  @Override
  public void activate()
  {
    super.activate();
    // edc is reset first so the selection replayed below counts as a change and triggers
    // selected() and startDerive.
    edc = null;
    CEModelProvider.getDefault().addActiveCEModelChangedListener(this);
    CGAListenerRegistry.addCGAListener(this);
    model = (CEModel) td.getModel();
    if(model != null)
    {
      final CESelectionProvider selectionProvider = model.getSelectionProvider();
      selectionProvider.addSelectionChangedListener(this);
      // Replays the current selection so the tool picks up an already selected shape without
      // waiting for an event.
      selectionChanged(new SelectionChangedEvent(selectionProvider, selectionProvider.getSelection()));
    }
  }

  @Override
  public void deactivate()
  {
    // Runs while the model field is still set, so the shape-tree objects are cleared and pending
    // flushes dropped before the listeners go.
    startUnderive();
    CEModelProvider.getDefault().removeActiveCEModelChangedListener(this);
    CGAListenerRegistry.removeCGAListener(this);
    if(model != null)
      model.getSelectionProvider().removeSelectionChangedListener(this);
    super.deactivate();
  }

  public void derivedOnSWTThread(Set<DerivationContext> resultDerivations)
  {
    // In local-edits mode, results are skipped here; selectionChanged handles that mode with its
    // own flushValues call when the same context is selected again.
    if(model.getSelectionProvider().getEditObjectMode() == IEditObjectsChangedListener.EditObjectMode.LOCALEDITS)
      return;
    derivationComplete(resultDerivations);
  }

  public void derivationComplete(Set<DerivationContext> resultDerivations)
  {
    // Only a UI context that is the very same object as edc reaches the subclass, but pending
    // values are flushed for every finished context.
    for(DerivationContext dc : resultDerivations)
      if(dc instanceof UIDerivationContext)
        if(edc == dc)
          derivationComplete((UIDerivationContext) dc);
    flushValues(resultDerivations);
  }

  private void flushValues(Set<DerivationContext> resultDerivations)
  {
    final HashMap<IDerivable, HandleTool.FlushParams> dueFlushValues = new HashMap<>();
    // Finished derivables lose their current entry, and any scheduled entry moves to a local map.
    // The writes run after the lock is released, so flushValue is never called while holding it.
    synchronized(currentFlushValues)
    {
      for(DerivationContext dc : resultDerivations)
      {
        currentFlushValues.remove(dc.getDerivable());
        final HandleTool.FlushParams fp = sheduledFlushValues.get(dc.getDerivable());
        if(fp != null)
        {
          sheduledFlushValues.remove(dc.getDerivable());
          dueFlushValues.put(dc.getDerivable(), fp);
        }
      }
    }
    for(final Map.Entry<IDerivable, HandleTool.FlushParams> e : dueFlushValues.entrySet())
    {
      final HandleTool.FlushParams fp = e.getValue();
      flushValue(e.getKey(), fp.name, fp.value, fp.forAllShapes, fp.merge);
    }
  }

  @Override
  public void changed(CERuleFile source, boolean structureChanged, boolean filePropertiesChanged, boolean fileContentsChanged)
  {
    // A changed rule file refreshes the subclass state and, when a shape is selected, restarts its
    // derivation.
    selected();
    if(edc != null && model != null)
      startDerive();
  }

  @Override
  public void activeModelChanged(CEModel oldModel, CEModel newModel)
  {
    // Moves the selection listener to the new model; edc is left as it is.
    if(oldModel != null)
      oldModel.getSelectionProvider().removeSelectionChangedListener(this);
    if(newModel != null)
      newModel.getSelectionProvider().addSelectionChangedListener(this);
    model = newModel;
  }

  @Override
  public void selectionChanged(SelectionChangedEvent event)
  {
    selectionChanged(event.getSelection());
  }

  public static boolean getFreezeHandles()
  {
    return freezeHandles;
  }

  public static void setFreezeHandles(boolean freezeHandles)
  {
    STNTool.freezeHandles = freezeHandles;
  }

  protected void selectionChanged(ISelection i_selection)
  {
    DerivationContext newEdc = null;
    Object obj = SelectionUtilities.leadElement(i_selection);
    // Collected before the freeze check, so a frozen tool still reads the selection but changes
    // nothing, not even oldSelection.
    final Set<Object> el = new HashSet<>(SelectionUtilities.elements(i_selection));
    if(getFreezeHandles())
      return;

    // Without a lead element, an arbitrary element of the set is used, since HashSet has no order.
    if((obj == null) && !el.isEmpty())
      obj = el.iterator().next();
    // Steps a shape-tree node or derivable up to its derivation context; a result without a
    // derivable leaves newEdc null.
    if(obj instanceof IShapeTree.IShapeTreeNode)
      obj = ((IShapeTree.IShapeTreeNode) obj).getShapeTree().getDerivationContext();
    if(obj instanceof IDerivable)
      obj = ((IDerivable) obj).getDerivationContext();
    DerivationContext selDc = null;
    if(obj instanceof CESingleDerivableSource)
    {
      selDc = ((CESingleDerivableSource) obj).getDerivationContext();
    }
    if(obj instanceof DerivationContext)
    {
      selDc = (DerivationContext) obj;
    }
    if((selDc != null) && (selDc.getDerivable() != null))
      newEdc = selDc;
    oldSelection = i_selection;
    // The same context selected again does not re-derive. It only re-runs derivationComplete when
    // local edits exist, which assumes edc is a UIDerivationContext, and flushes edc's queued
    // values in local-edits mode.
    if(newEdc == edc)
    {
      if((model != null) && (edc != null))
      {
        if(model.getSelectionProvider().getLocalEdits() != null)
          derivationComplete((UIDerivationContext) edc);
        if(model.getSelectionProvider().getEditObjectMode() == IEditObjectsChangedListener.EditObjectMode.LOCALEDITS)
          flushValues(Collections.singleton(edc));
      }
      return;
    }

    // A new context updates currentStyle ("" when nothing is selected), clears old pending values,
    // and derives only when a shape was found.
    edc = newEdc;
    if(edc != null)
      currentStyle = CGAUtilities.getBaseStyle(edc.getDerivable());
    else
      currentStyle = "";
    startUnderive();
    selected();
    if(edc != null)
      startDerive();
  }

  public boolean hasFilterSTN()
  {
    return false;
  }

  public DerivationContext getEdc()
  {
    return edc;
  }

  public void startUnderive()
  {
    if(model != null)
    {
      final CESelectionProvider selectionProvider = model.getSelectionProvider();
      // Sets the empty selection only when there are objects to clear, avoiding a needless
      // selection change.
      if(selectionProvider.getSTObjects().isEmpty() == false)
        selectionProvider.setSTObjects(StructuredSelection.EMPTY);
    }
    currentFlushValues.clear();
    sheduledFlushValues.clear();
  }

  public void startDerive()
  {
    // Requires a model and a non-null edc; publishing edc as the shape-tree object is what starts
    // its derivation.
    model.getSelectionProvider().setSTObjects(new StructuredSelection(edc));
  }

  public void removeAllHandles()
  {
  }

  public void prepareFlushLocalEdits(IShapeTree.IShapeTreeNode localEditsNode)
  {
    treeKeyNode = localEditsNode;
  }

  public void flushValue(IDerivable derivable, String name, Object value, boolean forAllShapes, boolean merge)
  {
    // Keeps the text after the first style separator, for example "height" from a name of style,
    // separator, "height"; without a separator indexOf gives -1, so the whole name is kept.
    final String ruleName = name.substring(name.indexOf(CGACommon.STYLE_SEP) + 1, name.length());
    String objKey;
    if(treeKeyNode == null)
    {
      objKey = "/ce/rule/" + ruleName;
    }
    else
    {
      objKey = LE_STYLE_PREFIX + ruleName + '/' + treeKeyNode.getTreeKey();
    }

    // forAllShapes targets every element of the last seen selection; otherwise only the given
    // derivable's context is targeted.
    final Set<Object> derivables = forAllShapes ? SelectionUtilities.elements(oldSelection) : new HashSet<Object>();
    if(forAllShapes == false)
      derivables.add(derivable.getDerivationContext());

    final List<IDerivable> derivableList = new ArrayList<>();
    for(Object objOrig : derivables)
    {
      Object obj = objOrig;
      IDerivable derivableToAdd;
      if(obj instanceof CESingleDerivableSource)
        obj = ((CESingleDerivableSource) obj).getDerivationContext();
      if(obj instanceof UIDerivationContext)
        derivableToAdd = ((UIDerivationContext) obj).getDerivable();
      else if(obj instanceof IShapeTree.IShapeTreeNode)
        derivableToAdd = ((IShapeTree.IShapeTreeNode) obj).getShapeTree().getDerivationContext().getDerivable();
      else
        continue;
      // Only derivables with the same rule base as edc's derivable are written, so edc must be
      // non-null here.
      if((edc.getDerivable() != null) && (derivableToAdd instanceof IDerivable))
        if(derivableToAdd.getRuleBase().equals(
            edc.getDerivable().getRuleBase()))
          derivableList.add(derivableToAdd);
    }
    final IDerivable[] targets = derivableList.toArray(new IDerivable[0]);

    final CEObjectAttributeMap map = model.getAttributeMap();
    // Snapshot of the targets' attributes before the write, used as the undo side of the committed
    // change.
    final CEObjectAttributeMap orig = new CEObjectAttributeMap(targets, map);

    final int count = targets.length;
    // Marks the attribute as user-set on each target before its value is written.
    for(int i = 0; i < count; i++)
      if(CEModelUtilities.getAttributeSource(targets[i], objKey, map) != CEObjectAttributeMap.USER_UUID)
      {
        CEModelUtilities.setAttributeSourceNoUpdate(targets[i], objKey, CEObjectAttributeMap.USER_UUID, map);
      }
    for(int i = 0; i < count; i++)
    {
      final IDerivable target = targets[i];
      // Only Double, Boolean and String values are stored; a value of any other type leaves the
      // attribute unchanged.
      if(value instanceof Double)
        map.put(target, objKey, ((Double) value).doubleValue());
      else if(value instanceof Boolean)
        map.put(target, objKey, ((Boolean) value).booleanValue());
      else if(value instanceof String)
        map.put(target, objKey, (String) value);
    }
    final CEObjectAttributeMap updated = new CEObjectAttributeMap(targets, map);
    // A non-merged write commits a change from orig to updated. A merged one passes only the
    // updated snapshot to replaceLastOperationChangeAttributes.
    if(merge == false)
      AttributeOperations.changeAttributes(OperationManager.OP.COMMIT, model, orig, updated, AttributeOperations
          .getChangeAttrOpName(objKey));
    else
      AttributeOperations.replaceLastOperationChangeAttributes(updated);
    if(treeKeyNode != null)
      treeKeyNode = null;
  }

  /**
   * Default hooks with no stored data; subclasses with animated handles override them.
   */
  public Object getAnimDataFor(AHandleType handle, C3DContext renderContext, int multiIndex)
  {
    return null;
  }

  public void setAnimDataFor(AHandleType handle, C3DContext renderContext, int multiIndex, Object value)
  {
  }

  public void clearAllAnimData()
  {
  }

  public Set<AHandleType> getHandlesFor(CGAAttributeRow i_row)
  {
    return rowToHandle.get(i_row);
  }

  public boolean canDrag()
  {
    return false;
  }

  protected CEModel getModel()
  {
    return model;
  }


}
