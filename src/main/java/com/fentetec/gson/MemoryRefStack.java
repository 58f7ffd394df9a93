package com.fentetec.gson;

import com.google.gson.internal.$Gson$Preconditions;

import java.util.Iterator;
import java.util.Stack;

/**
 * <p>A stack that keeps references to recently visited objects when serializing</p>
 *
 * <p>The {@link #contains} method checks whether an object with the same type is
 * already on the stack.</p>
 */
final class MemoryRefStack {

    private final Stack<ObjectTypePair> stack;

    public MemoryRefStack() {
        super();
        stack = new Stack<ObjectTypePair>();
    }

    public ObjectTypePair push(ObjectTypePair obj) {
        // Null pairs are rejected here, so the stack never holds null.
        $Gson$Preconditions.checkNotNull(obj);
        return stack.push(obj);
    }

    public ObjectTypePair pop() {
        return stack.pop();
    }

    public boolean isEmpty() {
        return stack.isEmpty();
    }

    public ObjectTypePair peek() {
        return stack.peek();
    }

    public boolean contains(ObjectTypePair obj) {
        boolean found = false;
        // A null pair can never be on the stack, so the result is false.
        if(obj != null) {
            Iterator<ObjectTypePair> iterator = stack.iterator();
            ObjectTypePair stackObject = null;
            while(iterator.hasNext()) {
                stackObject = iterator.next();
                // The object is compared by identity (==), not equals, and the type must also be
                // equal. Two equal but distinct objects are therefore not treated as a cycle, and
                // neither is the same object seen under a different type.
                if(stackObject.getObject() == obj.getObject() && stackObject.type.equals(obj.type)) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }
}
