Son las seis
Es la una
Son las tres y media
