/*
 * Places the mouse over a 640 by 480 workspace in several layouts and checks which slot
 * translateMouseToSlot reports for it.
 */
package uk.co.dallefen.StreamingApplet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/// Mouse positions mapped to the slots of each layout
public class LayoutManagerTest {

	/**
	 * Only the fields this method needs are set, and all three constructor arguments are null.
	 */
	private static int slotAt(int layout, int x, int y) {
		LayoutManager manager = new LayoutManager(null, null, null);
		manager.currentLayout = layout;
		manager.workspaceWidth = 640;
		manager.workspaceHeight = 480;
		manager.mouseX = x;
		manager.mouseY = y;
		manager.translateMouseToSlot();
		return manager.mouseSlot;
	}

	@Test
	public void mouseMapsToTheSlotUnderIt() throws Exception {
		assertEquals(1, slotAt(2, 10, 10));
		assertEquals(4, slotAt(2, 600, 400));
		// an edge belongs to the later slot
		assertEquals(4, slotAt(2, 320, 240));
		assertEquals(9, slotAt(3, 630, 470));
		assertEquals(16, slotAt(4, 630, 470));
		assertEquals(1, slotAt(5, 300, 200));
		assertEquals(6, slotAt(5, 600, 400));
		assertEquals(6, slotAt(6, 320, 240));
		assertEquals(13, slotAt(6, 630, 470));
		// x 700 lies to the right of the 640 wide workspace and is expected to give 255.
		assertEquals(255, slotAt(2, 700, 10));
	}
}
