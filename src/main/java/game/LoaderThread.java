package game;

/** Loads the stage off the paint thread, one updateTick step at a time, until step 99 has run. */
final class LoaderThread extends Thread {
	public void run() {
		while (CGame.getTick() <= 99) {
			CGame.updateTick();
			try {
				Thread.sleep(10L);
			} catch (InterruptedException e) {
			}
		}
	}
}
