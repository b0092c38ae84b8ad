// Loads seed.json into a running Parse server with the master key: first the classes that only
// clients write, with the columns that queries read before any row sets them, then the objects in order, each with its own objectId. In an object,
// {"$ref": "objectId"} points at an earlier object, {"$relation": ["objectId", ...]} fills a
// relation with earlier objects and {"$file": "name"} uploads that file beside seed.json.
const [server, appId, masterKey, file] = process.argv.slice(2);
const seed = require(require('path').resolve(file));
const headers = {'X-Parse-Application-Id': appId, 'X-Parse-Master-Key': masterKey, 'Content-Type': 'application/json'};
const saved = {};

async function call(method, path, body) {
  const response = await fetch(server + path, {method, headers, body: JSON.stringify(body)});
  const json = await response.json();
  if (!response.ok) throw new Error(method + ' ' + path + ': ' + JSON.stringify(json));
  return json;
}

async function upload(file) {
  const response = await fetch(server + '/files/' + file, {method: 'POST', headers,
    body: require('fs').readFileSync(require('path').resolve(file))});
  const {name} = await response.json();
  return {__type: 'File', name};
}

const pointer = objectId => ({__type: 'Pointer', className: saved[objectId], objectId});

async function main() {
  for (const [className, fields] of Object.entries(seed.classes)) {
    await call('POST', '/schemas/' + className, {className, fields});
  }
  for (const {className, fields} of seed.objects) {
    const body = {}, relations = {};
    for (const [name, value] of Object.entries(fields)) {
      if (value && value.$ref) body[name] = pointer(value.$ref);
      else if (value && value.$relation) relations[name] = {__op: 'AddRelation', objects: value.$relation.map(pointer)};
      else if (value && value.$file) body[name] = await upload(value.$file);
      else body[name] = value;
    }
    await call('POST', '/classes/' + className, body);
    saved[fields.objectId] = className;
    if (Object.keys(relations).length) await call('PUT', '/classes/' + className + '/' + fields.objectId, relations);
  }
  console.log('seeded ' + seed.objects.length + ' objects');
}

main().catch(error => { console.error(error.message); process.exit(1); });
