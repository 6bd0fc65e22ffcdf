package Experience.Lib.Services;

/**
 * Servizio che sa dire quanto e' adatto a essere scelto (fitness piu' alta, servizio migliore).
 */
public interface Service
{
	int GetFitness();
}
