/**
 * A job given as an execute step and a finish step.
 */
interface Worker {
	void execute();

	void finish();
}
