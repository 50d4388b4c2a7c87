/*
 * Checks that the notification configuration table sorts the queue size and failed count columns
 * by their numeric value rather than as text.
 */
package com.britevio.boom.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.britevio.boom.gui.notify.NotificationConfigTableProvider;
import com.britevio.shared.notify.NovelConfig;

import org.eclipse.swt.SWT;
import org.junit.jupiter.api.Test;

class NotificationConfigTableTest {

	/**
	 * Only the notifier status counts are set; every other field stays at the NovelConfig
	 * defaults.
	 */
	private static NovelConfig config(int queueSize, int failedCount) {
		NovelConfig cfg = new NovelConfig();
		cfg.getNotifierStatus().setQueueSize(queueSize);
		cfg.getNotifierStatus().setFailedCount(failedCount);
		return cfg;
	}

	@Test
	void queueSizeAndFailedCountSortAsNumbers() {
		NotificationConfigTableProvider queue = new NotificationConfigTableProvider(NotificationConfigTableProvider.COL_QUEUE_SIZE, SWT.UP);
		// As text "10" would sort before "9"; ascending numeric order puts 9 first, so the result
		// is negative.
		assertTrue(queue.compare(config(9, 0), config(10, 0)) < 0);
		NotificationConfigTableProvider failed = new NotificationConfigTableProvider(NotificationConfigTableProvider.COL_FAILED_QUEUE_SIZE, SWT.UP);
		// The larger failed count is the first argument here, so ascending order must give a
		// positive result.
		assertTrue(failed.compare(config(0, 10), config(0, 9)) > 0);
	}
}
