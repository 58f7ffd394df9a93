/*
 * Wraps a Java list, not native ZBar results.
 */
package net.sourceforge.zbar;

import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for ZBar's SymbolSet (net.sourceforge.zbar, not served by any package registry): the
 * symbols of the last scanned image.
 */
public class SymbolSet implements Iterable<Symbol> {
    private final List<Symbol> symbols;

    SymbolSet(List<Symbol> symbols) {
        this.symbols = symbols;
    }

    @Override
    public Iterator<Symbol> iterator() {
        return symbols.iterator();
    }
}
