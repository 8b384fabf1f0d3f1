Estos son bolígrafos
Esto es un libro
Eso es una mesa
