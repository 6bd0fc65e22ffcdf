package Experience.Data;

import Experience.Lib.CSorgente;
import Experience.Lib.Exceptions.ExpException;

/**
 * Oggetto che si scrive in una sorgente e si rilegge da essa; GetTable aggiunge gli oggetti
 * contenuti, che vengono scritti e letti subito dopo di lui.
 */
public interface IExpSerializable
{
	void FromSorgente(CSorgente oCSorgente) throws ExpException;

	void ToSorgente(CSorgente oCSorgente) throws ExpException;

	void GetTable(CSerializableTable oTable);
}
