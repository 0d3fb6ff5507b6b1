// The start: a short example that plays the host program's part. It loads the plug-in, builds a model with one
// shape whose rule has @Handle attributes, a viewport and the handle tool, renders frames, and drags and clicks
// the handles as a user would. Its scene-building and gesture methods are public so that the tests use them.
package example;

import com.esri.cgac.AbstractRuleFileInfo.CGAEntry;
import com.esri.handles.AHandleType;
import com.esri.handles.Activator;
import com.esri.handles.Candidate;
import com.esri.handles.HandleTool;
import com.esri.handles.MainHandleEffectUnit;
import com.esri.handles.rotate.RHCandidate;
import com.esri.lang.cga.CGABackendInfo.Type;
import com.esri.lang.cga.ast.Annotation;
import com.esri.prt.clients.ce.CGAListenerRegistry;
import com.esri.prt.clients.ce.IShapeTree;
import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.ceui.tools.ToolDispatcher;
import com.procedural.cga.CERuleFile;
import com.procedural.cga.CESingleDerivableSource;
import com.procedural.cga.CGAAttributeRow;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DGLDevice;
import org.corebounce.lib3d2.C3DScene;
import org.corebounce.lib3d2.misc.C3DShaderRegistry;
import org.corebounce.lib3d2.state.C3DCameras.Camera;
import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager;
import org.corebounce.ui.hid.UIVector;
import org.eclipse.jface.viewers.StructuredSelection;

public class HandlesExample {
	public final CEModel model = new CEModel();
	public final CERuleFile ruleFile;
	public final CESingleDerivableSource shape;
	public final IShapeTree.Node root;
	public final C3DScene scene = new C3DScene(C3DGLDevice.create());
	public final C3DContext ctx = new C3DContext(scene, 800, 600, new Camera(new Vector3Df(24, 22, 30), new Vector3Df(5, 5, 5), 45));
	public final HandleTool tool = new HandleTool();
	public final ToolDispatcher td;

	/** The attributes of the example's rule: one of each handle type. */
	public static CGAEntry[] attributes() {
		return new CGAEntry[] {
			new CGAEntry("height", Type.FLOAT, 10.0, new Annotation("@Handle", "shape=Lot axis=y"),
				new Annotation("@Range", new String[] { "min", "max", "stepsize" }, 1.0, 12.0, 0.5)),
			new CGAEntry("width", Type.FLOAT, 10.0, new Annotation("@Handle", new String[] { "shape", "axis" }, "Lot", "z")),
			new CGAEntry("angle", Type.FLOAT, 30.0, new Annotation("@Handle", "shape=Lot type=Angular"),
				new Annotation("@Range", new String[] { "min", "max" }, 0.0, 90.0)),
			new CGAEntry("flat", Type.BOOL, true, new Annotation("@Handle", "shape=Lot type=Toggle")),
			new CGAEntry("kind", Type.STR, "house", new Annotation("@Handle", "shape=Lot type=Selector"),
				new Annotation("@Enum", null, "house", "tower", "shed")),
			new CGAEntry("color", Type.STR, "#cc3322", new Annotation("@Handle", "shape=Lot type=Color")),
			new CGAEntry("offset", Type.FLOAT, 0.0, new Annotation("@Handle", "shape=Lot type=Move axis=z")),
			new CGAEntry("floorHeight", Type.FLOAT, 2.5, new Annotation("@Handle", "shape=Floor axis=y")),
		};
	}

	/** A model with one 10x10x10 shape "Lot" with the given attributes, the handle unit and the handle tool. */
	public HandlesExample(CGAEntry... attributes) {
		new Activator();
		CEModelProvider.getDefault().setCurrentModel(model);
		model.getUI().scene = scene;
		ruleFile = new CERuleFile(attributes);
		shape = new CESingleDerivableSource(model, new CELayer(), ruleFile);
		shape.boundingBox = new C3DBoundingBox();
		shape.boundingBox.add(0, 0, 0);
		shape.boundingBox.add(10, 10, 10);
		root = node(null, "Lot", new Vector3Df(), new Vector3Df(10, 10, 10));
		for (int i = 0; i < 4; i++)
			node(root, "Floor", new Vector3Df(0, 2.5 * i, 0), new Vector3Df(10, 2.5, 10));
		new MainHandleEffectUnit.MainHandleUnitFactory().insertRenderUnit(scene, model);
		td = model.getUI().getToolDispatcher();
		td.addTool("handleTool", tool);
	}

	/** A shape-tree node of the rule "name" with its scope (translation t, size s). */
	public IShapeTree.Node node(IShapeTree.Node parent, String name, Vector3Df t, Vector3Df s) {
		IShapeTree.Node n = new IShapeTree.Node(shape.getDerivationContext(), parent, "Default$" + name + "()()");
		for (String k : new String[] { "initialShape.origin.o", "initialShape.origin.p", "pivot.o", "pivot.p", "scope.r" })
			n.attr(k, new Vector3Df());
		return n.attr("scope.t", t).attr("scope.s", s);
	}

	/** Activates the tool, selects the shape and renders until the handles are placed. */
	public void start() {
		td.addOrRemoveToolById("handleTool", true);
		model.getSelectionProvider().setSelection(new StructuredSelection(shape));
		frames(6);
	}

	/** Deactivates the tool. */
	public void stop() {
		td.addOrRemoveToolById("handleTool", false);
	}

	/** The host's UI loop: completes the asked-for derivations, then renders n frames. */
	public void frames(int n) {
		for (int i = 0; i < n; i++) {
			CGAListenerRegistry.completeDerivations();
			scene.render(ctx);
		}
	}

	/** The drawn candidates of an attribute's handles. */
	public List<Candidate> placed(String attribute) {
		List<Candidate> r = new ArrayList<>();
		for (MainHandleEffectUnit.Row row : MainHandleEffectUnit.instance.renderedRows.get(ctx))
			if (row.row.getName().equals(attribute)) r.addAll(row.finalCans);
		return r;
	}

	/** The drawn row of an attribute (a MultiRow for a clustered chained handle), or null. */
	public MainHandleEffectUnit.Row row(String attribute) {
		for (MainHandleEffectUnit.Row r : MainHandleEffectUnit.instance.renderedRows.get(ctx))
			if (r.row.getName().equals(attribute)) return r;
		return null;
	}

	/** The screen point where a candidate is grabbed: its end, or the lever's tip for an angular handle. */
	public UIVector end(Candidate c) {
		Vector3Df e = c instanceof RHCandidate r ? r.screenHandle : c.screenOffEnd;
		return UIVector.fromGL(e.x(), e.y());
	}

	/** Where the attribute's first drawn handle is grabbed. */
	public UIVector end(String attribute) {
		return end(placed(attribute).get(0));
	}

	/** Moves the mouse to p, presses, drags by (dx, dy) pixels in steps, and releases. */
	public void drag(UIVector p, float dx, float dy, int steps) {
		td.move(ctx, p);
		td.begin(ctx, p);
		UIVector q = p;
		for (int i = 1; i <= steps; i++) {
			q = UIVector.fromGL(p.getGL().x() + dx * i / steps, p.getGL().y() + dy * i / steps);
			td.drag(ctx, q);
			frames(1);
		}
		td.end(ctx, q);
		frames(2);
	}

	/** Drags the end of the attribute's first drawn handle by (dx, dy) pixels in steps (a click with none); gives the value after. */
	public Object drag(String attribute, float dx, float dy, int steps) {
		drag(end(attribute), dx, dy, steps);
		return value(attribute);
	}

	public AHandleType handle(String attribute) {
		for (AHandleType h : tool.handleFactories)
			if (h.row.getName().equals(attribute)) return h;
		return null;
	}

	public Object value(String attribute) {
		for (CGAAttributeRow r : shape.attributes.getFromModel())
			if (r.getName().equals(attribute)) return r.getValue(shape);
		return null;
	}

	/** Drags the end of the attribute's first drawn handle by (dx, dy) pixels (a click if both are 0) and prints the value before and after. */
	public void show(String attribute, float dx, float dy) {
		List<Candidate> c = placed(attribute);
		if (c.isEmpty()) {
			System.out.println(attribute + ": no handle placed");
			return;
		}
		Object before = value(attribute);
		int ops = OperationManager.instance.undoStack.size();
		Object after = drag(attribute, dx, dy, dx == 0 && dy == 0 ? 0 : 4);
		System.out.println(attribute + ": " + before + " -> " + after + ", "
			+ (OperationManager.instance.undoStack.size() - ops) + " operation: " + OperationManager.instance.undoStack.get(OperationManager.instance.undoStack.size() - 1).getName());
	}

	public static void main(String[] args) {
		HandlesExample ex = new HandlesExample(attributes());
		ex.start();
		System.out.println("handles distance: " + ex.tool.getDistance().getClass().getSimpleName());
		for (AHandleType h : ex.tool.handleFactories)
			for (Candidate c : ex.placed(h.row.getName()))
				System.out.printf("placed %s %s handle, end at (%.0f, %.0f), value %s%n", h.row.getName(), h.params.type,
					c.screenOffEnd.x(), c.screenOffEnd.y(), h.value);
		ex.show("height", 0, -60);
		ex.show("width", 60, 0);
		ex.show("angle", 28, -1);
		ex.show("flat", 0, 0);
		ex.show("kind", 40, 0);
		ex.show("color", 0, -45);
		ex.show("offset", -50, 30);
		// The chained floorHeight handle on the four Floor nodes; then on a graphics card that cannot prepare the
		// linearDepth shader, where the tool goes on with the software fallback.
		for (int i = 0; i < 2; i++) {
			System.out.println(ex.tool.getDistance().getClass().getSimpleName() + ": " + ex.row("floorHeight") + ", " + ex.placed("floorHeight").size() + " candidates");
			ex.show("floorHeight", 0, -40);
			C3DShaderRegistry.getGLSLProgram(ex.scene, "linearDepth").prepareError = true;
			ex.frames(2);
		}
	}
}
