/*
 * Defines one-method text transcription and an enum whose constants each return a new engine from
 * getInst.
 */
package octopus.utils.transcription;

public interface Transcription {

	public enum TranscriptionEngine {
		RUSSIAN_TO_LATIN() {
			@Override
			public Transcription getInst() {
				return new RussianToLatinTranscriptionEngine();
			}
		};

		public Transcription getInst() {
			throw new RuntimeException();
		}
	}

	String transcribe(String s);
}
