/*
 * Wraps one object for drag-and-drop or clipboard transfer and advertises only the song flavor,
 * which the static block builds once for all instances. getTransferData returns the object when
 * the requested flavor is that flavor or the object's class flavor, and its representation class
 * matches the object's class exactly.
 */
package DrabeRel.Utils.TransferHandlers;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Transferable that carries a song object under a JVM-local object reference flavor.
 */
public class SongTransferable implements Transferable {
	protected Object object;
	protected String string;
	protected ArrayList<DataFlavor> flavors = new ArrayList<DataFlavor>();
	protected DataFlavor objectFlavor;
	protected static DataFlavor songDataFlavor;
	protected static List<DataFlavor> stringFlavors = new ArrayList<DataFlavor>(3);
	static {
		try {
			// Building this flavor loads the named class; if that fails, the warning is printed
			// and the field stays null.
			SongTransferable.songDataFlavor = new DataFlavor("application/x-java-jvm-local-objectref;class=DrabeRel.Singer.Song");
		} catch (final java.lang.ClassNotFoundException cnfe) {
			System.err.println("[WARN] Caught " + cnfe.getMessage());
		}
	}

	public SongTransferable(final Object object) {
		// The object's toString becomes the string form, so a null object fails here.
		this(object, object.toString());
	}

	public SongTransferable(final Object object, final String string) {
		this.object = object;
		this.string = string;
		// This flavor is accepted by getTransferData but is not listed in flavors.
		this.objectFlavor = new DataFlavor(object.getClass(), object.getClass().getSimpleName());
		this.flavors.add(SongTransferable.songDataFlavor);
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		final DataFlavor rtnFlavors[] = new DataFlavor[this.flavors.size()];
		return this.flavors.toArray(rtnFlavors);
	}

	@Override
	public boolean isDataFlavorSupported(final DataFlavor flavor) {
		return this.flavors.contains(flavor);
	}

	@Override
	public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		System.out.println(this.object.getClass().toString());
		if (this.objectFlavor.equals(flavor) || flavor.equals(SongTransferable.songDataFlavor)) {
			// A subclass instance fails this exact class check and ends in
			// UnsupportedFlavorException.
			if (this.object.getClass().equals(flavor.getRepresentationClass())) {
				return this.object;
			}
		} else {
			if (this.isStringFlavor(flavor)) {
				return this.string;
			}
		}
		throw new UnsupportedFlavorException(flavor);
	}

	protected boolean isStringFlavor(final DataFlavor flavor) {
		return SongTransferable.stringFlavors.contains(flavor);
	}
}
