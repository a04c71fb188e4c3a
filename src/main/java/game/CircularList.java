package game;

public final class CircularList
{
	private Entity head;
	private Entity tail;
	public Entity current;
	private Entity first;
	private Entity last;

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

			source.parent = altTarget;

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

			source.child = altTarget;
		}
	}

	public final Entity advance()
	{
		Entity result = null;

		if (this.head != null)
		{
			if (this.head.parent != null)
			{
				this.head.parent.child = null;
			}

			Entity next = this.head.parent;

			this.head.parent = null;

			if (this.last != null)
			{
				this.head.child = this.last;
				this.last.parent = this.head;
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
		if (target.child != null)
		{
			target.child.parent = target.parent;
		}

		if (target.parent != null)
		{
			target.parent.child = target.child;
		}

		if (this.first == target)
		{
			this.first = target.parent;
		}

		if (this.current == target)
		{
			this.current = target.parent;
		}

		if (this.last == target)
		{
			this.last = target.child;
		}

		target.parent = null;

		if (this.head == null)
		{
			this.head = target;
			target.child = null;
		}

		if (this.tail != null)
		{
			target.child = this.tail;
			this.tail.parent = target;
		}
		else
		{
			target.child = null;
		}

		this.tail = target;
	}
}
