// Stands in for the maker's library art.library: a read/write lock.
package art.library.utils.synchro;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Mutex
{
	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	public void lockRead()
	{
		lock.readLock().lock();
	}

	public void releaseRead()
	{
		lock.readLock().unlock();
	}

	public void lockWrite()
	{
		lock.writeLock().lock();
	}

	public void releaseWrite()
	{
		lock.writeLock().unlock();
	}
}
