// Cloud code of the project's Parse server.
// Parse clients ask whether an array column holds a value by comparing the column with that value.
// The PostgreSQL storage adapter cannot compare an array with a single value, so the synonym lookup
// is asked here as {$all: [value]}, which it can answer.
Parse.Cloud.beforeFind('Synonym', request => {
  const where = request.query._where;
  if (typeof where.synonym === 'string') {
    where.synonym = {$all: [where.synonym]};
  }
});
