/*
 * Lets libbox step once through the list getInterfaces builds: hasNext compares position with the
 * list size, and next returns the current element and then advances without a bounds check.
 */
package com.fentevex.wawa.accelerator;

import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;

import java.util.ArrayList;

public final class InterfaceIterator implements NetworkInterfaceIterator {
	public final ArrayList interfaces;
	public int position;

	public InterfaceIterator(ArrayList interfaces) {
		this.interfaces = interfaces;
	}

	@Override
	public final boolean hasNext() {
		return position < interfaces.size();
	}

	@Override
	public final NetworkInterface next() {
		int current = position;
		position = current + 1;
		return (NetworkInterface) interfaces.get(current);
	}
}
