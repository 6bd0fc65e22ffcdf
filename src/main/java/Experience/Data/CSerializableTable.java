package Experience.Data;

import java.util.Vector;

/**
 * Elenco degli oggetti serializzabili contenuti in un altro.
 */
public class CSerializableTable extends Vector<IExpSerializable>
{
}
