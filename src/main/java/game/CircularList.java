/*
 * Keeps entities in two doubly linked chains threaded through their next and previous fields: a
 * pending chain from head to tail and a consumed chain from first to last. advance moves the
 * pending head onto the consumed end; moveToTail unlinks an entity from either chain and appends
 * it to the pending tail.
 */
package game;

public final class CircularList
{
	private Entity head;
	private Entity tail;
	public Entity current;
	private Entity first;
	private Entity last;

	/**
	 * Fewer than two entities leaves every field null, so advance returns null. Example: A, B, C
	 * become A<->B<->C with head A and tail C.
	 */
	public CircularList(Entity[] entities)
	{
		if (entities == null || entities.length < 2)
		{
			return;
		}

		this.head = entities[0];
		this.tail = entities[entities.length - 1];

		for (int i = 0; i < entities.length; i++)
		{
			Entity source;
			Entity altTarget;

			if (i < entities.length - 1)
			{
				source = entities[i];
				altTarget = entities[i + 1];
			}
			else
			{
				source = entities[i];
				altTarget = null;
			}

			source.next = altTarget;

			if (i > 0)
			{
				source = entities[i];
				altTarget = entities[i - 1];
			}
			else
			{
				source = entities[i];
				altTarget = null;
			}

			source.previous = altTarget;
		}
	}

	/**
	 * Example: on A<->B<->C the first call returns A and sets first, last and current to A; the
	 * second unlinks B from C, links A<->B and moves last to B. Returns null once the pending
	 * chain is empty.
	 */
	public final Entity advance()
	{
		Entity result = null;

		if (this.head != null)
		{
			if (this.head.next != null)
			{
				this.head.next.previous = null;
			}

			Entity next = this.head.next;

			this.head.next = null;

			if (this.last != null)
			{
				this.head.previous = this.last;
				this.last.next = this.head;
			}

			this.last = this.head;

			if (this.first == null)
			{
				this.first = this.head;
			}

			if (this.current == null)
			{
				this.current = this.head;
			}

			// Clearing tail when its last entity is taken lets moveToTail restart the pending
			// chain.
			if (this.tail == this.head)
			{
				this.tail = null;
			}

			result = this.head;
			this.head = next;
		}

		return result;
	}

	public final void moveToTail(Entity target)
	{
		if (target.previous != null)
		{
			target.previous.next = target.next;
		}

		if (target.next != null)
		{
			target.next.previous = target.previous;
		}

		// Boundary pointers naming target are shifted before its links are cleared.
		if (this.first == target)
		{
			this.first = target.next;
		}

		if (this.current == target)
		{
			this.current = target.next;
		}

		if (this.last == target)
		{
			this.last = target.previous;
		}

		target.next = null;

		if (this.head == null)
		{
			this.head = target;
			target.previous = null;
		}

		if (this.tail != null)
		{
			target.previous = this.tail;
			this.tail.next = target;
		}
		else
		{
			target.previous = null;
		}

		this.tail = target;
	}
}
