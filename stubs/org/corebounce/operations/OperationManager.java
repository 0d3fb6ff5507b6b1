// Stand-in for the host's undo manager: a history of undoable operations.
package org.corebounce.operations;

import java.util.ArrayList;
import java.util.List;

public class OperationManager {
	public enum OP { COMMIT }

	public interface Operation {
		String getName();
		void undo();
		void redo();
	}

	public static final OperationManager instance = new OperationManager();
	public final List<Operation> undoStack = new ArrayList<>(), redoStack = new ArrayList<>();

	/** Runs the operation and puts it on the undo stack. */
	public void run(OP op, Operation o) {
		o.redo();
		undoStack.add(o);
		redoStack.clear();
	}

	public void undo() { move(undoStack, redoStack, true); }
	public void redo() { move(redoStack, undoStack, false); }

	void move(List<Operation> from, List<Operation> to, boolean undo) {
		if (from.isEmpty()) return;
		Operation o = from.remove(from.size() - 1);
		if (undo) o.undo(); else o.redo();
		to.add(o);
	}
}
