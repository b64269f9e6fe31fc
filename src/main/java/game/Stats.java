/*
 * Holds seven package-visible int fields with no behaviour of its own.
 */
package game;

public final class Stats {
	int primary;
	int secondary;
    int tertiary;
	int quaternary;
	int quinary;
	int senary;
	int septenary;
}
