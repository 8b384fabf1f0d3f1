Ella tiene un gato
Su gato es bonito
Mi perro es grande
