Sus pantalones cortos son azules
Mi camisa es roja
El sol es amarillo
